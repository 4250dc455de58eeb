// Stand-in for AppIntro's AppIntroFragment on AndroidX: title, image and description on a colour.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

public class AppIntroFragment extends Fragment {
    public static AppIntroFragment newInstance(CharSequence title, CharSequence description, int imageDrawable, int bgColor) {
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putCharSequence("description", description);
        args.putInt("image", imageDrawable);
        args.putInt("color", bgColor);
        AppIntroFragment f = new AppIntroFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Builds the slide in code instead of inflating the library's layout: title, image and
     * description stacked and centred, in white text.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = requireArguments();
        Context c = inflater.getContext();
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setBackgroundColor(args.getInt("color"));
        l.addView(text(c, args.getCharSequence("title"), 24));
        ImageView image = new ImageView(c);
        image.setImageResource(args.getInt("image"));
        l.addView(image);
        l.addView(text(c, args.getCharSequence("description"), 16));
        return l;
    }

    private static TextView text(Context c, CharSequence s, int sp) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(Color.WHITE);
        t.setGravity(Gravity.CENTER);
        t.setPadding(32, 32, 32, 32);
        return t;
    }
}
