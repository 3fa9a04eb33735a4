/*
 * Runs on the main thread after a fetch yields a non-empty app ID. It clears the initializing
 * flag, builds the login's auth service from the task's context and captcha ID, and then reports
 * success.
 */
package com.welronia.yp.onelogin;

import app.login.auth.OneLoginServiceImpl;
import app.login.auth.ResultBuilder;

public class InitSuccessNotifier implements Runnable {
    public final InitTask initTask;

    public InitSuccessNotifier(final InitTask initTask) {
        this.initTask = initTask;
    }

    @Override
    public void run() {
        initTask.login.initializing = false;
        initTask.login.authService = new OneLoginServiceImpl(initTask.context, initTask.login.mainHandler, initTask.captchaId);
        initTask.callback.onSuccess(ResultBuilder.buildSuccess());
    }
}
