package com.welronia.yp.onelogin.callback;

import android.app.Activity;

/**
 * Result callback of the authorisation page; its UI events are optional to override.
 */
public abstract class AbsQPResultCallback implements QPResultCallback {
    public void onAuthActivityCreate(Activity activity) {
    }

    public void onAuthWebActivityCreate(Activity activity) {
    }

    public void onPrivacyClick(String name, String url) {
    }

    public void onLoginButtonClick() {
    }

    public void onPrivacyCheckBoxClick(boolean isChecked) {
    }
}
