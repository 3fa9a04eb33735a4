/*
 * An activity that receives WeChat payment callbacks, using the same intent hand-off to
 * handleIntent as the auth entry. onResp posts the whole BaseResp on the default EventBus, where
 * subscribers read the result, and then closes the activity. onReq closes it without other
 * handling.
 */
package com.mirorix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

import com.mirorix.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	public IWXAPI wxApi;


	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_wxentry);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current, and each new intent is passed to wxApi.handleIntent together
		// with this activity.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {
		String errorInfo = "onPayFinish, errCode = " + new Gson().toJson(resp);
		// 将支付结果分发出去
		EventBus.getDefault().post(resp);
		// The activity closes after the post whatever errCode the response carries.
		finish();
		if (resp.errCode == 0){
		}
	}

	@Override
	public void onReq(BaseReq arg0) {
		String result = "微信支付状态码哦哦哦, errCode = " + arg0.toString();
		// Requests close the activity without being passed on.
		finish();
	}
}
