/*
 * Continues a token request after an automatic pre-fetch: a failure message goes unchanged to the
 * original caller's callback, and success releases the session and issues doRequestToken with the
 * config, session and callback held by the AuthRunnable.
 */
package app.login.auth;

import com.welronia.yp.onelogin.callback.QPResultCallback;

public class AutoTokenCallback implements QPResultCallback {

    public final AuthRunnable runnable;

    public AutoTokenCallback(AuthRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onFail(final String message) {
        Logger.error("requestToken auto getToken fail: message = " + message);
        runnable.callback.onFail(message);
    }

    @Override
    public void onSuccess(String message) {
        Logger.info("requestToken auto getToken suc");
        runnable.session.release();
        runnable.service.doRequestToken(
                runnable.config,
                runnable.session,
                runnable.callback);
    }

}
