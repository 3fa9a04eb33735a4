package com.welronia.yp.onelogin;

import app.login.auth.ApiClient.ApiResult;

/**
 * Posted to the main thread when the config fetch fails. It clears the initializing flag and
 * forwards the server message without wrapping it.
 */
public class InitFailNotifier implements Runnable {
    public final InitTask initTask;
    public final ApiResult result;

    public InitFailNotifier(final InitTask initTask, final ApiResult result) {
        this.initTask = initTask;
        this.result = result;
    }

    @Override
    public void run() {
        initTask.login.initializing = false;
        initTask.callback.onFail(result.getMessage());
    }
}
