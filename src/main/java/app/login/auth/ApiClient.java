/*
 * Wraps VerifyApi's static calls so that each one first points VerifyApi's shared headers field at
 * commonHeaders and then copies the returned result into this class's ApiResult, which exposes the
 * body as data. commonHeaders is read on every call rather than once, so a later change reaches
 * the next request.
 */
package app.login.auth;

import android.content.Context;

import app.onepass.VerifyApi;

import java.util.Map;

import org.json.JSONObject;

/**
 * The one-login server calls: VerifyApi's calls under the names this SDK uses, sent with
 * commonHeaders.
 */
public class ApiClient extends VerifyApi {

    /**
     * Headers sent with every call; built by QPOneLogin.init.
     */
    public static Map<String, String> commonHeaders;

    public static ApiResult<JSONObject> fetchConfig(String captchaId) {
        // headers is static state in VerifyApi, so it is reassigned before each call and the
        // request goes out with whatever commonHeaders holds at that moment.
        headers = commonHeaders;
        return of(startOneVerify(null, captchaId));
    }

    public static ApiResult<JSONObject> sendSmsCode(String packageName, String captchaId, String phone, long timestamp) {
        headers = commonHeaders;
        return of(startSmsVerify(packageName, captchaId, phone, timestamp));
    }

    public static ApiResult<JSONObject> verifySmsCode(Context context, String cid, String code) {
        headers = commonHeaders;
        return of(verifySms(context, cid, code));
    }

    public static ApiResult<JSONObject> submitToken(Map<String, Object> param) {
        headers = commonHeaders;
        return of(VerifyApi.submitToken(param));
    }

    /**
     * A field-by-field copy in which code, message and body move over unchanged; result must not
     * be null, since its fields are read directly.
     */
    public static ApiResult<JSONObject> of(VerifyApi.ApiResult<JSONObject> result) {
        ApiResult<JSONObject> apiResult = new ApiResult<>();
        apiResult.code = result.code;
        apiResult.message = result.message;
        apiResult.body = result.body;
        return apiResult;
    }

    /**
     * VerifyApi's result, whose body this SDK calls data.
     */
    public static class ApiResult<T> extends VerifyApi.ApiResult<T> {
        public T getData() {
            return getBody();
        }

        public void setData(T data) {
            setBody(data);
        }
    }
}
