/*
 * HTTP client for the verification service. Every call goes through postJson, which POSTs a JSON
 * body to baseUrl plus a path and returns an ApiResult holding the status code, the raw message
 * and the raw body. The typed calls build a request map, convert it with JsonUtils.toJsonObject,
 * then parse a 200 body into a JSONObject. Code -1 marks local failures, while any other non-200
 * keeps the server's status. All calls block.
 */
package app.onepass;

import android.content.Context;

import androidx.annotation.WorkerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyApi {

    /**
     * Extra request headers, set on every connection by applyHeaders; null means none. A
     * Content-Type entry here is replaced, since postJson sets that header afterwards.
     */
    public static Map<String, String> headers;

    /**
     * Base address of the verification service (with a trailing slash). Plain http is meant for
     * the loopback stand-in server only.
     */
    public static String baseUrl = System.getProperty("auth.api.base", "http://127.0.0.1:8765/");

    /**
     * 初始化一验
     * @param appId 应用appId
     */
    @WorkerThread
    public static ApiResult<JSONObject> startOneVerify(Context context, String appId) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("clientType", "Android");
        ApiResult<String> result = postJson("api/oneverify/start", JsonUtils.toJsonObject(map));
        // On a non-200 status the body stays null and the message holds the server's error text,
        // so callers check isSuccess before getBody.
        ApiResult<JSONObject> jsonResult = new ApiResult<>();
        jsonResult.setCode(result.getCode());
        jsonResult.setMessage(result.getMessage());
        // A 200 whose body is not valid JSON becomes code -1, so a success always has a body.
        if (result.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject response = new JSONObject(result.getBody());
                jsonResult.setBody(response);
            } catch (JSONException e) {
                jsonResult.setCode(-1);
                jsonResult.setMessage(e.toString());
            }
        }
        return jsonResult;
    }

    /**
     * 校验短信验证码
     * @param cid 会话cid
     * @param smsCode 短信验证码
     */
    @WorkerThread
    public static ApiResult<JSONObject> verifySms(Context context, String cid, String smsCode) {
        Map<String, String> map = new HashMap<>();
        map.put("cid", cid);
        map.put("verificationCode", smsCode);
        ApiResult<String> result = postJson("api/smsverify/verify", JsonUtils.toJsonObject(map));
        ApiResult<JSONObject> jsonResult = new ApiResult<>();
        jsonResult.setCode(result.getCode());
        jsonResult.setMessage(result.getMessage());
        // Same parsing as startOneVerify: a 200 with invalid JSON becomes code -1 carrying the
        // parser's message.
        if (result.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject response = new JSONObject(result.getBody());
                jsonResult.setBody(response);
            } catch (JSONException e) {
                jsonResult.setCode(-1);
                jsonResult.setMessage(e.toString());
            }
        }
        return jsonResult;
    }

    @WorkerThread
    public static ApiResult<JSONObject> startSmsVerify(String appKey,
                                                       String appId,
                                                       String phoneNo,
                                                       long timestamp) {

        // The nonce is a random UUID with its dashes removed, wrapped in braces: "{" plus 32 hex
        // digits plus "}", 34 characters in all.
        String nonce = "{" + UUID.randomUUID().toString().trim().replaceAll("-", "")
                + "}";
        // The fields are joined with "|" and the nonce is appended. The sign covers the nonce
        // followed by the digest of this message, so appKey enters only through the signature and
        // is never sent itself.
        String message = appId + "|" + appKey + "|" + phoneNo + "|" + timestamp + nonce;
        String sign = SignUtils.sign(nonce + SignUtils.digest(message));

        Map<String, Object> map = new HashMap<>();
        map.put("appId", appId);
        map.put("phone", phoneNo);
        map.put("timestamp", timestamp);
        map.put("sign", sign);
        map.put("clientType", "Android");
        ApiResult<String> result = postJson("api/smsverify/start", JsonUtils.toJsonObject(map));
        ApiResult<JSONObject> jsonResult = new ApiResult<>();
        jsonResult.setCode(result.getCode());
        jsonResult.setMessage(result.getMessage());
        if (result.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject response = new JSONObject(result.getBody());
                jsonResult.setBody(response);
            } catch (JSONException e) {
                // A 200 with an unparseable body becomes code -1 here, as in the other start calls.
                jsonResult.setCode(-1);
                jsonResult.setMessage(e.toString());
            }
        } else if (result.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            // 将服务器时间戳附加到错误信息中
            try {
                // The raw 400 error body from postJson is parsed, the server time from the Date
                // header is added, and the message becomes its "msg" field ("" if absent); the
                // code stays 400. Without a Date header the body is null, and put then drops the
                // key.
                JSONObject json = new JSONObject(jsonResult.getMessage());
                json.put("timestamp", result.getBody());
                jsonResult.setBody(json);
                jsonResult.setMessage(json.optString("msg"));
            } catch (JSONException e) {
                // An error body that is not JSON turns into code -1 with an empty JSON body, while
                // the message keeps the raw text.
                jsonResult.setCode(-1);
                jsonResult.setBody(new JSONObject());
            }
        }
        return jsonResult;
    }

    @WorkerThread
    public static ApiResult<String> postJson(String api, JSONObject body) {
        String resp = "";
        HttpURLConnection urlConnection = null;
        ApiResult<String> jsonResult = new ApiResult<>();
        InputStream in = null;
        try {
            URL url = new URL(baseUrl + api);
            urlConnection = (HttpURLConnection) url.openConnection();

            applyHeaders(urlConnection);

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Only connecting has a 5000 ms limit. No read timeout is set, so a stalled response
            // blocks the calling thread.
            urlConnection.setConnectTimeout(5000);
            // Android's client sends a POST body without it; the JVM's (tests) needs it.
            urlConnection.setDoOutput(true);
            OutputStream os = urlConnection.getOutputStream();
            os.write(body.toString().getBytes());
            os.flush();
            os.close();
            if (HttpURLConnection.HTTP_OK == urlConnection.getResponseCode()) {
                in = urlConnection.getInputStream();
                // The body is read line by line, which drops line breaks, then URL-decoded:
                // "a+b%21" becomes "a b!". A malformed % escape throws and ends as code -1.
                resp = URLDecoder.decode(readStream(in), "UTF-8");
                jsonResult.setCode(HttpURLConnection.HTTP_OK);
                jsonResult.setBody(resp);
            } else {
                in = urlConnection.getErrorStream();
                // getErrorStream returns null when the server sent no error body; readStream then
                // throws, and the catch reports code -1.
                String string = readStream(in);
                jsonResult.setCode(urlConnection.getResponseCode());
                jsonResult.setMessage(string);
                // For 400, body carries the server clock in epoch milliseconds from the Date
                // header. message keeps the raw error body, which startSmsVerify parses.
                if (jsonResult.getCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
                    Map<String, String> headers = getResponseHeaders(urlConnection);
                    if (headers.containsKey("Date")) {
                        // Date.parse throws on an unreadable header, and the catch reports that as
                        // -1 in place of the 400.
                        jsonResult.setBody(String.valueOf(Date.parse(headers.get("Date"))));
                    }
                }
                OnePassLog.error(url.getPath() + " " + jsonResult.toString());
            }
        } catch (Exception e) {
            // Bad URLs, refused connections, timeouts and decode errors all land here. message
            // holds the exception text, which may be null.
            jsonResult.setCode(-1);
            jsonResult.setMessage(e.getMessage());
        } finally {
            // The output stream was already closed after writing. Here the input stream and the
            // connection are released on every path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return jsonResult;
    }

    @WorkerThread
    public static ApiResult<JSONObject> submitToken(Map<String, Object> param) {
        // Unlike the other calls, a 200 whose body is not JSON keeps code 200 with a null body, so
        // isSuccess is true with no body.
        ApiResult<String> result = postJson("api/oneverify/submitToken", JsonUtils.toJsonObject(param));
        ApiResult<JSONObject> jsonResult = new ApiResult<>();
        jsonResult.setCode(result.getCode());
        jsonResult.setMessage(result.getMessage());
        if (result.getCode() == HttpURLConnection.HTTP_OK) {
            try {
                jsonResult.setBody(new JSONObject(result.getBody()));
            } catch (JSONException ignored) {

            }
        }
        return jsonResult;
    }

    /**
     * Uses the platform default charset and joins lines without their terminators, so "a\nb"
     * yields "ab".
     */
    public static String readStream(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuffer buffer = new StringBuffer();
        String temp;
        while ((temp = reader.readLine()) != null) {
            buffer.append(temp);
        }
        return buffer.toString();
    }

    public static Map<String, String> getResponseHeaders(HttpURLConnection conn) {
        Map<String, String> responseHeaders = new LinkedHashMap<>();
        String key;
        String value;
        // Stops at the first index with no value. Later duplicates of a header name overwrite
        // earlier ones, and lookups such as "Date" match case exactly.
        for (int i = 0;; i++) {
            value = conn.getHeaderField(i);
            if (value == null) {
                break;
            }
            key = conn.getHeaderFieldKey(i);
            responseHeaders.put(key, value);
        }
        return responseHeaders;
    }

    public static void applyHeaders(URLConnection conn) {
        if (headers != null) {
            for (String name : headers.keySet()) {
                conn.setRequestProperty(name, headers.get(name));
            }
        }
    }

    /**
     * Outcome of one call. code is the HTTP status, or -1 for a local failure. message holds error
     * text, and body holds the raw or parsed payload, null when absent. A fresh result has code 0,
     * which isSuccess treats as failure.
     */
    public static class ApiResult<T> {

        public int code;
        public String message;
        public T body;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setBody(T body) {
            this.body = body;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public T getBody() {
            return body;
        }

        public boolean isSuccess() {
            return code == 200;
        }

        @Override
        public String toString() {
            return "code = " + getCode() + " msg = " + message + " body = " + getBody();
        }
    }

}
