/*
 * Decides on a worker thread whether a token request can go ahead at once or needs a fresh
 * pre-fetch first. If the pre-fetch succeeded and its access code has not expired, it calls
 * doRequestToken directly. Otherwise it calls preGetToken with an AutoTokenCallback wrapping this
 * runnable, which reads the fields kept here to make the same doRequestToken call once the
 * pre-fetch succeeds.
 */
package app.login.auth;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;

public class AuthRunnable implements Runnable {

    public final OneLoginServiceImpl service;
    public final OneLoginThemeConfig config;
    public final AbsQPResultCallback callback;
    public final AuthSession session;


    public AuthRunnable(OneLoginServiceImpl service, AuthSession session, OneLoginThemeConfig oneLoginThemeConfig, AbsQPResultCallback callback) {
        this.service = service;
        this.session = session;
        this.config = oneLoginThemeConfig;
        this.callback = callback;
    }


    @Override
    public void run() {
        session.refresh();
        if (OneLoginHelper.with().isPreGetTokenSuccess() && !OneLoginHelper.with().isAccessCodeExpired()) {
            session.release();
            Logger.info("requestToken valid then request");
            service.doRequestToken(config, session, callback);
        } else {
            Logger.info("requestToken auto getToken isPreGetToken Success = " + OneLoginHelper.with().isPreGetTokenSuccess()
                    + " isExpired " + OneLoginHelper.with().isAccessCodeExpired());
            service.preGetToken(new AutoTokenCallback(this));
        }
    }
}
