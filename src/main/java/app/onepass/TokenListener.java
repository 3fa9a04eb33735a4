/*
 * SDK listener for one getToken call, holding its TokenTask and the start response. Failures are
 * posted straight to the handler. Success starts a new thread for TokenSuccessRunnable, because
 * the submit that follows is a blocking network call marked @WorkerThread.
 */
package app.onepass;

import com.geetest.onepassv2.listener.OnePassListener;

import org.json.JSONObject;

public class TokenListener extends OnePassListener {

    public final TokenTask tokenTask;
    public final VerifyApi.ApiResult<JSONObject> result;

    public TokenListener(TokenTask tokenTask, VerifyApi.ApiResult<JSONObject> result) {
        this.tokenTask = tokenTask;
        this.result = result;
    }

    @Override
    public void onTokenFail(JSONObject obj) {
        tokenTask.authenticator.handler.post(new TokenFailRunnable(this, obj));
    }

    @Override
    public void onTokenSuccess(JSONObject obj) {
        OnePassLog.info("getToken result = " + obj + " cid = " + tokenTask.authenticator.cid);
        new Thread(new TokenSuccessRunnable(this, obj)).start();
    }

}
