// Stand-in for Google Mobile Ads 19.x AdListener.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class AdListener {
    public void onAdClosed() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdLoaded() {}

    /** How every load ends here: no fill (code 3), reported on the main thread. */
    static void postNoFill(AdListener listener) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(3));
    }
}
