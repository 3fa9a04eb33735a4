package com.mirorix.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import b.l.b.a.d.c_2;
import b.l.b.a.f.a;
import b.l.b.a.f.b_2;
import b.l.b.a.f.d_2;

import com.mirorix.R;

public class WXEntryActivity extends Activity implements b_2 {
    public a wxApi;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wxentry);
        wxApi = d_2.a(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.a(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This replaces the stored intent so getIntent returns the newest one, which is then
        // handled the same way as in onCreate.
        setIntent(intent);
        wxApi.a(intent, this);
    }

    @Override
    public void a(b.l.b.a.b.b_2 resp) {
        Toast.makeText(this, "openid = " + resp.b_4 , Toast.LENGTH_SHORT).show();
        // 1 is the response type of an auth request
        if (resp.a() == 1) {
            // The cast stays inside the type check because other responses need not be c_2.
            c_2 sendResp = (c_2) resp;
            Toast.makeText(this, "code = " + sendResp.c, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void a(b.l.b.a.b.a req) {
        Toast.makeText(this, "openid = " + req.b_4, Toast.LENGTH_SHORT).show();
    }
}
