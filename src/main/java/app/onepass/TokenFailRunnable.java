/*
 * TokenListener posts this when the SDK reports a token failure. It passes the SDK's failure JSON
 * unchanged to onFail on the handler's thread, unlike the status JSON used for other failures.
 */
package app.onepass;

import org.json.JSONObject;

public class TokenFailRunnable implements Runnable {

    public final TokenListener listener;

    public final JSONObject object;

    public TokenFailRunnable(TokenListener listener, JSONObject obj) {
        this.listener = listener;
        this.object = obj;
    }

    @Override
    public void run() {
        listener.tokenTask.callback.onFail(object.toString());
        OnePassLog.error("getToken fail " + object.toString());
    }

}
