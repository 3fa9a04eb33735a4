/*
 * Submits a successful token result to the backend on a worker thread and posts the response to
 * the service handler as a SubmitTokenResultTask. The request map carries cid, token, process_id,
 * a fixed provider name, the whole SDK result under pparams and the session extension.
 */
package app.login.auth;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SubmitTokenTask implements Runnable {

    public final AuthResultListener listener;
    public final JSONObject object;

    public SubmitTokenTask(AuthResultListener listener, JSONObject object) {
        this.listener = listener;
        this.object = object;
    }

    @Override
    public void run() {
        Map<String, Object> map = new HashMap<>();
        map.put("cid", listener.service.cid);
        map.put("token", object.optString("token"));
        map.put("process_id", object.optString("process_id"));
        map.put("provider", "geetest");
        map.put("pparams", object);
        map.put("extension", listener.session.getExtension());
        final ApiClient.ApiResult<JSONObject> submitApiResult = ApiClient.submitToken(map);
        listener.service.handler.post(new SubmitTokenResultTask(this, submitApiResult));
    }

}
