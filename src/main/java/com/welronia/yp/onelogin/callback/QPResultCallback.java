package com.welronia.yp.onelogin.callback;

/**
 * Result of a one-login request: a JSON string on success or failure.
 */
public interface QPResultCallback {
    void onSuccess(String result);

    void onFail(String failInfo);
}
