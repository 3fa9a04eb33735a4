// Stand-in for the Geetest OnePass SDK (vendor-only, not on Maven): checks the number entered
// against this device's number set below (OneLoginHelper.phone), answering on the main thread.
package com.geetest.onepassv2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onepassv2.listener.OnePassListener;

import org.json.JSONObject;

import java.util.UUID;

public class OnePassHelper {
    public static OnePassHelper helper;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public boolean cancelled;

    public static synchronized OnePassHelper with() {
        if (helper == null) {
            helper = new OnePassHelper();
        }
        return helper;
    }

    public String getPhone() {
        return OneLoginHelper.phone;
    }

    public void cancel() {
        cancelled = true;
    }

    public void getToken(String phone, String appId, final OnePassListener listener) {
        cancelled = false;
        final JSONObject result = new JSONObject();
        // An exact string match with the configured number stands in for the SDK's carrier check,
        // so a number with spaces or a country prefix fails.
        final boolean match = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(phone) && phone.equals(OneLoginHelper.phone);
        OneLoginHelper.put(result, "status", match ? 200 : -40201);
        OneLoginHelper.put(result, "msg", match ? "success" : "phone number is not this device's");
        OneLoginHelper.put(result, "process_id", UUID.randomUUID().toString().replace("-", ""));
        if (match) {
            OneLoginHelper.put(result, "token", UUID.randomUUID().toString());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                if (match) {
                    listener.onTokenSuccess(result);
                } else {
                    listener.onTokenFail(result);
                }
            }
        });
    }
}
