/*
 * Lazily creates one shared wrapper over a private preferences file and offers typed get and put
 * helpers on it. The login flow uses it for the pre-fetch id, its update time and the two ids read
 * by buildBaseParams.
 */
package app.login.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper around the single "welronia_onelogin_sp" preferences file.
 */
public class SpHelper {
    public static volatile SpHelper instance;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;

    public SpHelper(Context context) {
        prefs = context.getSharedPreferences("welronia_onelogin_sp", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field builds the instance once; the context passed on
     * the first call opens the file and later contexts are ignored.
     */
    public static SpHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SpHelper.class) {
                if (instance == null) {
                    instance = new SpHelper(context);
                }
            }
        }
        return instance;
    }

    public String getJyAppId() {
        return getString("KEY_JY_APP_ID", "");
    }

    public void setJyAppId(String jyAppId) {
        putString("KEY_JY_APP_ID", jyAppId);
    }

    public void putLong(String key, long value) {
        // Each put opens a new editor and calls apply, which updates memory at once and writes to
        // disk in the background.
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void putString(String key, String value) {
        editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public long getLong(String key, long l) {
        return prefs.getLong(key, l);
    }

    public String getString(String key, String value) {
        return prefs.getString(key, value);
    }
}
