/*
 * Fetches the remote config for a captcha ID on a worker thread and saves the extracted app ID
 * with the time of the fetch. It then posts one notifier to the login's main handler: fail if the
 * fetch failed, success if the app ID is non-empty, and error otherwise.
 */
package com.welronia.yp.onelogin;

import android.content.Context;
import android.text.TextUtils;

import app.login.auth.ApiClient;
import app.login.auth.ApiClient.ApiResult;
import app.login.auth.ResultBuilder;
import app.login.auth.SpHelper;

import com.welronia.yp.onelogin.callback.QPResultCallback;

import org.json.JSONObject;

public class InitTask implements Runnable {
    public final QPOneLogin login;
    public final String captchaId;
    public final QPResultCallback callback;
    public final Context context;

    public InitTask(final QPOneLogin login, final String captchaId, final QPResultCallback callback, final Context context) {
        this.login = login;
        this.captchaId = captchaId;
        this.callback = callback;
        this.context = context;
    }

    public void run() {
        final ApiResult<JSONObject> result = ApiClient.fetchConfig(captchaId);
        if (!result.isSuccess()) {
            login.mainHandler.post(new InitFailNotifier(this, result));
            return;
        }
        String jyAppId = ResultBuilder.extractJyAppId(result.getData());
        SpHelper.getInstance(context).setJyAppId(jyAppId);
        // This timestamp is what lets init reuse the app ID for five minutes. It is written even
        // when the ID is empty, but init still refetches then because it also checks that the ID
        // is non-empty.
        SpHelper.getInstance(context).putLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", System.currentTimeMillis());
        if (!TextUtils.isEmpty(jyAppId)) {
            login.mainHandler.post(new InitSuccessNotifier(this));
        } else {
            login.mainHandler.post(new InitErrorNotifier(this, result));
        }
    }
}
