/*
 * Runs on a worker thread started by TokenRequestCallback. It verifies the cid and SMS code using
 * the login's app context, then posts a TokenResultNotifier to the main handler.
 */
package com.welronia.yp.onelogin;

import app.login.auth.ApiClient;
import app.login.auth.ApiClient.ApiResult;

import org.json.JSONObject;

public class TokenRequestTask implements Runnable {
    public final TokenRequestCallback requestCallback;

    public TokenRequestTask(final TokenRequestCallback requestCallback) {
        this.requestCallback = requestCallback;
    }

    @Override
    public void run() {
        ApiResult<JSONObject> result = ApiClient.verifySmsCode(requestCallback.login.appContext, requestCallback.cid, requestCallback.code);
        requestCallback.login.mainHandler.post(new TokenResultNotifier(this, result));
    }
}
