/*
 * Last step of a token flow, run on the handler's thread with the result of TokenSuccessRunnable's
 * submit. On success the SDK token JSON, with cid added, goes to onSuccess.
 */
package app.onepass;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitResultRunnable implements Runnable {

    public final TokenSuccessRunnable successRunnable;

    public final VerifyApi.ApiResult<JSONObject> result;

    public SubmitResultRunnable(TokenSuccessRunnable successRunnable, VerifyApi.ApiResult<JSONObject> result) {
        this.successRunnable = successRunnable;
        this.result = result;
    }

    @Override
    public void run() {
        // Success means exactly code 200. submitToken leaves the body null when a 200 body is not
        // JSON, but that body is never read here.
        if (result.isSuccess()) {
            try {
                // put changes the SDK's own JSONObject. If it fails, onSuccess still runs, with
                // the object lacking cid.
                successRunnable.object.put("cid", successRunnable.listener.tokenTask.authenticator.cid);
            } catch (JSONException e) {
                OnePassLog.error("getToken submitToken put cid error " + successRunnable.object);
            }
            successRunnable.listener.tokenTask.callback.onSuccess(successRunnable.object.toString());
        } else {
            // Failure passes the status JSON that ResultFailRunnable builds, with the submit's code.
            // The log below prints the start response, not the submit one.
            successRunnable.listener.tokenTask.callback.onFail(
                    JsonUtils.errorJsonWithMessage(result.getCode(), result.getMessage()));
            OnePassLog.error("getToken submitToken fail result = "
                    + successRunnable.listener.result.toString());
        }
    }

}
