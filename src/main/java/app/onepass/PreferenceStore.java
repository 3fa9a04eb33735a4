/*
 * get wraps the context's SpHelper in a new store on every call; setAppId writes through
 * setJyAppId, and putLong passes its key and value straight through.
 */
package app.onepass;

import android.content.Context;

import app.login.auth.SpHelper;

/**
 * OnePass's stored values: SpHelper's file under the names OnePass calls.
 */
public class PreferenceStore {
    public final SpHelper spHelper;

    public PreferenceStore(SpHelper spHelper) {
        this.spHelper = spHelper;
    }

    public static PreferenceStore get(Context context) {
        return new PreferenceStore(SpHelper.getInstance(context));
    }

    public void setAppId(String appId) {
        spHelper.setJyAppId(appId);
    }

    public void putLong(String key, long value) {
        spHelper.putLong(key, value);
    }
}
