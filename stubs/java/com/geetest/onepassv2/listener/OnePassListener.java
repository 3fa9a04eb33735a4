// Stand-in for the Geetest OnePass SDK's listener (vendor-only SDK).
package com.geetest.onepassv2.listener;

import org.json.JSONObject;

public abstract class OnePassListener {
    public abstract void onTokenSuccess(JSONObject result);

    public abstract void onTokenFail(JSONObject result);
}
