// Stand-in for AppIntro's AppIntro on AndroidX: slides above a Skip / Next (Done on the last) bar.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int box, current;
    private boolean fade;
    private Button next;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The container keeps its id when recreated, so the restored slide finds it.
        box = savedInstanceState == null ? View.generateViewId() : savedInstanceState.getInt("box");
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this), bar = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(box);
        root.addView(frame, new LinearLayout.LayoutParams(-1, 0, 1));
        Button skip = new Button(this);
        skip.setText("Skip");
        skip.setOnClickListener(v -> onSkipPressed(slides.get(current)));
        next = new Button(this);
        // Slides change only through this button: there is no swiping and no page indicator,
        // unlike AppIntro's ViewPager.
        next.setOnClickListener(v -> {
            Fragment old = slides.get(current);
            if (current == slides.size() - 1) {
                onDonePressed(old);
            } else {
                show(current + 1);
                onSlideChanged(old, slides.get(current));
            }
        });
        bar.addView(skip, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(next, new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(bar);
        setContentView(root);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!slides.isEmpty()) show(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("box", box);
    }

    private void show(int i) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(fade ? android.R.anim.fade_in : 0, fade ? android.R.anim.fade_out : 0)
                .replace(box, slides.get(i)).commit();
        current = i;
        next.setText(i == slides.size() - 1 ? "Done" : "Next");
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
    }

    public void setFadeAnimation() {
        fade = true;
    }

    public void onSkipPressed(Fragment currentFragment) {}

    public void onDonePressed(Fragment currentFragment) {}

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {}
}
