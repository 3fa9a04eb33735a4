/*
 * TokenTask posts this when the start call fails. On the handler's thread it reports the start's
 * code and message to onFail as a status JSON. For example, a network error arrives as status -1.
 */
package app.onepass;

import org.json.JSONObject;

public class ResultFailRunnable implements Runnable {

    public final TokenTask tokenTask;

    public final VerifyApi.ApiResult<JSONObject> result;

    public ResultFailRunnable(TokenTask tokenTask, VerifyApi.ApiResult<JSONObject> result) {
        this.tokenTask = tokenTask;
        this.result = result;
    }

    @Override
    public void run() {
        OnePassLog.error("getToken fail result = " + result.toString());
        tokenTask.callback.onFail(
                JsonUtils.errorJsonWithMessage(result.getCode(), result.getMessage()));
    }

}
