/*
 * Receives the events of one token request and passes them to the caller's callback. Screen and
 * click events go straight through unchanged. The final result ends the session and is split by
 * its status. A 200 result is handed to a SubmitTokenTask on a new thread, which submits it and
 * later reports through the same service, session and callback held here. Any other status closes
 * the auth screen and fails with code -5.
 */
package app.login.auth;

import android.app.Activity;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthResultListener extends AbstractOneLoginListener {

    public final OneLoginServiceImpl service;
    public final AbsQPResultCallback callback;
    public final AuthSession session;

    public AuthResultListener(OneLoginServiceImpl service, AuthSession session, AbsQPResultCallback callback) {
        this.service = service;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void onAuthActivityCreate(Activity activity) {
        callback.onAuthActivityCreate(activity);
    }

    @Override
    public void onAuthWebActivityCreate(Activity activity) {
        callback.onAuthWebActivityCreate(activity);
    }

    @Override
    public void onLoginButtonClick() {
        callback.onLoginButtonClick();
    }

    @Override
    public void onPrivacyCheckBoxClick(boolean isChecked) {
        callback.onPrivacyCheckBoxClick(isChecked);
    }

    @Override
    public void onPrivacyClick(String privacyName, String privacyUrl) {
        callback.onPrivacyClick(privacyName, privacyUrl);
    }

    @Override
    public void onResult(final JSONObject result) {
        try {
            session.finish();
            Logger.info("requestToken result = " + result.toString());
            // getInt throws JSONException when status is missing or not a number, which lands in
            // the catch below and reports code -1 instead.
            int status = result.getInt("status");
            if (status == 200) {
                new Thread(new SubmitTokenTask(this, result)).start();
            } else {
                OneLoginHelper.with().dismissAuthActivity();
                callback.onFail(ResultBuilder.failResult(-5, result));
            }
        } catch (JSONException e) {
            Logger.error("requestToken JSONException " + e.toString());
            callback.onFail(ResultBuilder.failResult(-1, "requestToken JSONException"));
        }

    }


}
