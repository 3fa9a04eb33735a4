/*
 * Delivers a verification result on the main thread to the caller's callback held by
 * TokenRequestCallback. Code 200 passes the response JSON as a string; any other code becomes an
 * error built from that code and the message.
 */
package com.welronia.yp.onelogin;

import app.login.auth.ApiClient.ApiResult;
import app.login.auth.ResultBuilder;

import org.json.JSONObject;

public class TokenResultNotifier implements Runnable {
    public final TokenRequestTask task;
    public final ApiResult<JSONObject> result;

    public TokenResultNotifier(final TokenRequestTask task, final ApiResult<JSONObject> result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.getCode() == 200) {
            task.requestCallback.callback.onSuccess(result.getData().toString());
        } else {
            task.requestCallback.callback.onFail(ResultBuilder.buildErrorWithMessage(result.getCode(), result.getMessage()));
        }
    }
}
