/*
 * First step of a token request, run on the thread OnePassAuthenticator starts. It calls
 * startOneVerify. On success it stores the provider appId and the current time through
 * PreferenceStore, saves cid on the authenticator, and asks the SDK for a token with a
 * TokenListener. On failure it posts a ResultFailRunnable to the handler.
 */
package app.onepass;

import com.geetest.onepassv2.OnePassHelper;
import com.welronia.yp.onelogin.callback.QPResultCallback;

import org.json.JSONObject;

public class TokenTask implements Runnable {

    public final OnePassAuthenticator authenticator;
    public final String phone;
    public final QPResultCallback callback;

    public TokenTask(OnePassAuthenticator authenticator, String phone,
                     QPResultCallback callback) {
        this.authenticator = authenticator;
        this.phone = phone;
        this.callback = callback;
    }

    @Override
    public void run() {
        VerifyApi.ApiResult<JSONObject> result = VerifyApi.startOneVerify(authenticator.context, authenticator.appId);
        if (result.isSuccess()) {
            // findGeetestAppId returns "" when no provider matches, and that empty value is still
            // stored and passed to getToken.
            String jyInfo = JsonUtils.findGeetestAppId(result.getBody());
            PreferenceStore.get(authenticator.context).setAppId(jyInfo);
            PreferenceStore
                    .get(authenticator.context)
                    .putLong(
                            "KEY_LAST_UPDATE_JY_APP_ID_TIME", System.currentTimeMillis());
            // cid is set before getToken because the listener and the runnables read it from the
            // authenticator. A later request overwrites it.
            authenticator.cid = result.getBody().optString("cid");
            OnePassHelper.with().getToken(phone, jyInfo, new TokenListener(this, result));

        } else {
            authenticator.handler.post(new ResultFailRunnable(this, result));
        }
    }

}
