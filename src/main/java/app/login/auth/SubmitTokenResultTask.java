/*
 * Runs through the service handler after SubmitTokenTask has submitted a token, and reports the
 * outcome to the caller. On success it reshapes the SDK result object: it adds cid and an sdk
 * field and drops app_id, process_id and token. It then ends the session and returns the JSON. On
 * failure it passes the submit code and message on.
 */
package app.login.auth;

import org.json.JSONException;

public class SubmitTokenResultTask implements Runnable {

    public final ApiClient.ApiResult result;
    public final SubmitTokenTask task;

    public SubmitTokenResultTask(SubmitTokenTask task, ApiClient.ApiResult result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        if (result.isSuccess()) {
            try {
                task.object.put("cid", task.listener.service.cid);
                task.object.remove("app_id");
                task.object.remove("process_id");
                task.object.remove("token");
                task.object.put("sdk", "v2.0.3");
            } catch (JSONException e) {
                Logger.error("requestToken submitToken put cid error " + task.object);
            }
            task.listener.session.complete();
            task.listener.session.close();
            task.listener.callback.onSuccess(task.object.toString());
        } else {
            task.listener.callback.onFail(ResultBuilder.failResult(result.getCode(), result.getMessage()));
            Logger.error("requestToken submitToken fail result = " + task.object.toString());
        }
    }

}
