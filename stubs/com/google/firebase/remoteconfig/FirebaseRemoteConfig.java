// Stand-in for Firebase Remote Config: the in-app defaults stand, as fetching fails (no server here).
package com.google.firebase.remoteconfig;

import android.app.Application;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads a defaults map of key/value entries. */
    public Task<Void> setDefaultsAsync(int xmlResId) {
        try {
            // The real SDK gets the application from its own init provider.
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            XmlResourceParser p = app.getResources().getXml(xmlResId);
            String key = null;
            for (int e = p.getEventType(); e != XmlResourceParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlResourceParser.START_TAG) continue;
                if (p.getName().equals("key")) key = p.nextText();
                else if (p.getName().equals("value")) values.put(key, p.nextText());
            }
            p.close();
            return Tasks.forResult(null);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forException(new IOException("no remote config server here"));
    }

    public long getLong(String key) {
        // A value that is not a number throws here; the real SDK gives 0.
        return Long.parseLong(values.getOrDefault(key, "0"));
    }

    public String getString(String key) {
        return values.getOrDefault(key, "");
    }

    public boolean getBoolean(String key) {
        // Only "true", in any case, counts here; the real SDK also takes values such as "1", "yes"
        // and "on".
        return Boolean.parseBoolean(values.get(key));
    }
}
