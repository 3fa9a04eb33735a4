// Stand-in for the Geetest OneLogin SDK (vendor-only, not on Maven): no carrier network and no
// authorisation page; the "carrier" answers with the phone, operator and token set below, and
// listeners are called on the main thread as the SDK does.
package com.geetest.onelogin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import com.cmic.sso.sdk.AuthRegisterViewConfig;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OneLoginHelper {
    /** Settings: this device's phone number (empty = no SIM card), its operator and carrier token (empty = a new one per request). */
    public static String phone = System.getProperty("onelogin.phone", "13800138000");
    public static String operatorType = System.getProperty("onelogin.operator", "CM");
    public static String carrierToken = System.getProperty("onelogin.token", "");
    /** How long a pre-token stays usable. */
    public static long accessCodeValidMs = 120_000;

    public static OneLoginHelper helper;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Map<String, AuthRegisterViewConfig> registerViews = new HashMap<>();
    public Context context;
    public boolean logEnabled;
    public String appId;
    public String processId;
    public long preGetTokenTime;
    public boolean privacyChecked;
    /** The authorisation page, open from a given token until dismissAuthActivity. */
    public boolean authPageShown;
    public WebViewClient webViewClient;

    public static synchronized OneLoginHelper with() {
        if (helper == null) {
            helper = new OneLoginHelper();
        }
        return helper;
    }

    public OneLoginHelper init(Context context) {
        this.context = context.getApplicationContext();
        return this;
    }

    public OneLoginHelper setLogEnable(boolean enable) {
        logEnabled = enable;
        return this;
    }

    public boolean isInitSuccess() {
        return context != null;
    }

    public void preGetToken(String appId, int timeoutMs, final AbstractOneLoginListener listener) {
        final JSONObject result;
        if (!isInitSuccess() || TextUtils.isEmpty(appId)) {
            result = result(-20101, "init or appId missing");
        } else if (TextUtils.isEmpty(phone)) {
            result = result(-20200, "no SIM card");
        } else {
            this.appId = appId;
            processId = UUID.randomUUID().toString().replace("-", "");
            preGetTokenTime = System.currentTimeMillis();
            result = result(200, "success");
            put(result, "process_id", processId);
            put(result, "number", getSecurityPhone());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }

    /** The authorisation page is only marked shown: the user is taken to agree, and the token comes at once. */
    public void requestToken(OneLoginThemeConfig config, final AbstractOneLoginListener listener) {
        privacyChecked = config != null && config.privacyChecked;
        final JSONObject result;
        if (!isPreGetTokenSuccess() || isAccessCodeExpired()) {
            result = result(-20105, "pre-token missing or expired");
        } else {
            result = result(200, "success");
            put(result, "process_id", processId);
            put(result, "token", TextUtils.isEmpty(carrierToken) ? UUID.randomUUID().toString() : carrierToken);
            // No carrier to exchange the token: the page also reports the number it was given for.
            put(result, "phone", phone);
            authPageShown = true;
            // The access code is used once.
            preGetTokenTime = 0;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }

    public boolean isPreGetTokenSuccess() {
        return preGetTokenTime > 0;
    }

    public boolean isAccessCodeExpired() {
        return System.currentTimeMillis() - preGetTokenTime >= accessCodeValidMs;
    }

    /** The phone number with its middle four digits hidden, once a pre-token was given. */
    public String getSecurityPhone() {
        if (preGetTokenTime == 0 || phone.length() < 11) {
            return "";
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    public String getSimOperator(Context context) {
        return TextUtils.isEmpty(phone) ? "" : operatorType;
    }

    public boolean isPrivacyChecked() {
        return privacyChecked;
    }

    public void dismissAuthActivity() {
        authPageShown = false;
    }

    public void cancel() {
        preGetTokenTime = 0;
        registerViews.clear();
    }

    public void setWebViewClient(WebViewClient client) {
        webViewClient = client;
    }

    public OneLoginHelper addOneLoginRegisterViewConfig(String id, AuthRegisterViewConfig config) {
        registerViews.put(id, config);
        return this;
    }

    public JSONObject result(int status, String msg) {
        JSONObject result = new JSONObject();
        put(result, "status", status);
        put(result, "msg", msg);
        put(result, "operatorType", operatorType);
        put(result, "app_id", appId);
        return result;
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
