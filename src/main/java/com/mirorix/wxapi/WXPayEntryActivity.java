package com.mirorix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import b.g.a.e_2;
import b.l.b.a.f.a;
import b.l.b.a.f.b_2;
import b.l.b.a.f.d_2;

import l.a.a.c_2;

import com.mirorix.R;

public class WXPayEntryActivity extends Activity implements b_2{

	public a wxApi;


	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_wxentry);
		wxApi = d_2.a(this, "YOUR_WECHAT_APP_ID");
		wxApi.a(getIntent(), this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current, and each new intent is passed to wxApi.a together
		// with this activity.
		setIntent(intent);
		wxApi.a(intent, this);
	}

	@Override
	public void a(b.l.b.a.b.b_2 resp) {
		String errorInfo = "onPayFinish, errCode = " + new e_2().a(resp);
		// 将支付结果分发出去
		c_2.d().a(resp);
		// The activity finishes only after the response has been passed on.
		finish();
		if (resp.a == 0){
		}
	}

	@Override
	public void a(b.l.b.a.b.a arg0) {
		String result = "微信支付状态码哦哦哦, errCode = " + arg0.toString();
		finish();
	}
}
