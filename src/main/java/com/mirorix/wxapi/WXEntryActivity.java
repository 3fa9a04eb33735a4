/*
 * An activity that receives WeChat SDK callbacks. It creates an IWXAPI for the app id and hands
 * the launch intent, and any later intent, to handleIntent, which calls back onReq or onResp on
 * this activity. Each callback shows a toast with the openid, plus the auth code for a SendAuth
 * response, and then closes the activity.
 */
package com.mirorix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.mirorix.R;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public IWXAPI wxApi;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wxentry);
        // The third argument is the SDK's signature-check flag, here turned off.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent before the SDK reads it.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp resp) {
        Toast.makeText(this, "openid = " + resp.openId , Toast.LENGTH_SHORT).show();
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // The cast stays inside the type check because other responses need not be SendAuth.Resp.
            SendAuth.Resp sendResp = (SendAuth.Resp) resp;
            Toast.makeText(this, "code = " + sendResp.code, Toast.LENGTH_SHORT).show();
        }
        // The activity closes after any response type, not only after an auth response.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Toast.makeText(this, "openid = " + req.openId, Toast.LENGTH_SHORT).show();
        // Requests are only shown as a toast and are not answered before closing.
        finish();
    }
}
