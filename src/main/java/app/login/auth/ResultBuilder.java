package app.login.auth;

import app.onepass.JsonUtils;

import org.json.JSONObject;

/**
 * The result JSON of the login classes: JsonUtils under the names they call.
 */
public class ResultBuilder extends JsonUtils {
    public static String buildSuccess() {
        return successJson();
    }

    public static String buildError(int code) {
        return errorJson(code);
    }

    public static String buildErrorWithMessage(int code, String msg) {
        return errorJsonWithMessage(code, msg);
    }

    public static String failResult(int code, String msg) {
        return errorJsonWithMessage(code, msg);
    }

    /** The SDK's result is carried as the message. */
    public static String failResult(int code, JSONObject sdkResult) {
        return errorJsonWithMessage(code, String.valueOf(sdkResult));
    }

    public static String failResult(int code, String step, String msg) {
        return errorJsonWithMessage(code, step + " " + msg);
    }

    public static String extractJyAppId(JSONObject response) {
        return findGeetestAppId(response);
    }
}
