// Stand-in for the Consent SDK ConsentForm: a plain dialog offering the options asked for.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.net.URL;

public class ConsentForm {
    private final Builder b;

    private ConsentForm(Builder b) {
        this.b = b;
    }

    public void load() {
        // Loading always succeeds here without fetching anything, so onConsentFormError is never
        // called; the SDK's form loads a web page and can fail.
        new Handler(Looper.getMainLooper()).post(b.listener::onConsentFormLoaded);
    }

    public void show() {
        AlertDialog.Builder d = new AlertDialog.Builder(b.context)
                .setTitle("May we show you personalized ads?").setCancelable(false);
        if (b.personalized) d.setPositiveButton("Personalized ads", (x, i) -> close(ConsentStatus.PERSONALIZED));
        if (b.nonPersonalized) d.setNegativeButton("Non-personalized ads", (x, i) -> close(ConsentStatus.NON_PERSONALIZED));
        d.show();
        b.listener.onConsentFormOpened();
    }

    private void close(ConsentStatus status) {
        ConsentInformation.getInstance(b.context).setConsentStatus(status);
        b.listener.onConsentFormClosed(status, false);
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
