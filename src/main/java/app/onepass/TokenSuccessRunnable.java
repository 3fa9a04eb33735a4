/*
 * Runs on its own thread after the SDK returns a token. It sends cid, phone, token, process_id,
 * the provider name and the whole SDK object to submitToken, then posts the result to the handler
 * as a SubmitResultRunnable.
 */
package app.onepass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TokenSuccessRunnable implements Runnable {

    public final TokenListener listener;

    public final JSONObject object;

    public TokenSuccessRunnable(TokenListener listener, JSONObject obj) {
        this.listener = listener;
        this.object = obj;
    }

    @Override
    public void run() {
        Map<String, Object> param = new HashMap<>();
        param.put("cid", listener.tokenTask.authenticator.cid);
        param.put("phone", listener.tokenTask.phone);
        // optString gives "" when the SDK object lacks token or process_id, so the request is
        // still sent.
        param.put("token", object.optString("token"));
        param.put("process_id", object.optString("process_id"));
        param.put("provider", "geetest");
        param.put("pparams", object);
        VerifyApi.ApiResult<JSONObject> submitResult = VerifyApi.submitToken(param);
        listener.tokenTask.authenticator.handler.post(new SubmitResultRunnable(this, submitResult));
    }

}
