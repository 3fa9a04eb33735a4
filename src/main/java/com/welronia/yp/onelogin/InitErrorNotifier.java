/*
 * Runs on the main thread when a config fetch succeeded but gave an empty app ID. It clears the
 * initializing flag and fails the init callback with code -1, adding the fetch message.
 */
package com.welronia.yp.onelogin;

import app.login.auth.ApiClient.ApiResult;
import app.login.auth.ResultBuilder;

public class InitErrorNotifier implements Runnable {
    public final InitTask initTask;
    public final ApiResult result;

    public InitErrorNotifier(final InitTask initTask, final ApiResult result) {
        this.initTask = initTask;
        this.result = result;
    }

    @Override
    public void run() {
        initTask.login.initializing = false;
        initTask.callback.onFail(ResultBuilder.buildErrorWithMessage(-1, "init error " + result.getMessage()));
    }
}
