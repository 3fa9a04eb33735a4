/*
 * Drives LoginActivity under Robolectric through its three paths: one-click carrier login against
 * a StubServer, the agreement gate with its two links, and SMS code login against a bare
 * HttpServer that records the posted form. Each login test points RetrofitFactory at its local
 * server and installs MainLooperCalls before building the activity. It then clicks the views and
 * polls until a token is stored or the activity finishes. The @After method stops whichever server
 * ran and uninstalls MainLooperCalls, so each test sets its own base URL.
 */
package com.mirorix.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import app.net.MainLooperCalls;
import app.login.auth.ApiClient;
import app.login.auth.SpHelper;
import app.net.RetrofitFactory;
import app.util.CustomToast;
import app.onepass.VerifyApi;
import app.util.PrefKeys;

import com.geetest.onelogin.OneLoginHelper;
import com.mirorix.MainActivity;
import com.mirorix.MyApplication;
import com.mirorix.R;
import com.mirorix.utils.WebViewActivity;
import com.sun.net.httpserver.HttpServer;
import com.welronia.yp.onelogin.QPOneLogin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** Phone and SMS code login against a local server: the token is kept and the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Only codeLoginSavesTokenAndOpensMain creates this server, so stop() checks it for null
     * before stopping it.
     */
    private HttpServer server;
    /**
     * Written on the HttpServer handler thread and read on the test thread after the polling loop,
     * hence volatile.
     */
    private volatile String form;
    private final StubServer stub = new StubServer();

    @After
    public void stop() {
        if (server != null) server.stop(0);
        stub.stop();
        MainLooperCalls.uninstall();
    }

    @Test
    public void oneClickLoginThroughTheSignInPagesSavesTokenAndOpensMain() throws Exception {
        // Port 0 lets the system pick a free port, which baseUrl() then reports.
        stub.start(0);
        RetrofitFactory.setBaseUrl(stub.baseUrl());
        VerifyApi.baseUrl = stub.baseUrl();
        // Static singletons and common headers are cleared so that state left by an earlier test
        // in the same JVM is not reused.
        QPOneLogin.instance = null;
        SpHelper.instance = null;
        OneLoginHelper.helper = null;
        ApiClient.commonHeaders = null;
        MainLooperCalls.install();
        MyApplication.getInstance().initSdks();             // as the splash does after consent
        // Quick login needs the carrier auth service, so the test blocks until initSdks has set it
        // up.
        MainLooperCalls.waitFor(() -> QPOneLogin.getInstance().authService != null);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
        login.findViewById(R.id.tv_quick_login).performClick();
        // The token arrives asynchronously, so the test polls until the stored token is non-empty.
        MainLooperCalls.waitFor(() -> !PrefKeys.getToken().isEmpty());
        assertEquals(OneLoginHelper.phone, PrefKeys.Companion.getUserPhone());
        // The log is the failure message, so a miss shows what the server actually saw.
        assertTrue(stub.log().toString(), String.join("\n", stub.log()).contains("verified by carrier token for " + OneLoginHelper.phone));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void agreementMustBeTickedAndItsLinksOpenTheirPages() {
        // No server is started, because nothing here should reach the network before the agreement
        // is ticked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText("13800000000");
        ((EditText) login.findViewById(R.id.edt_password)).setText("123456");
        login.findViewById(R.id.tv_login).performClick();
        assertEquals("请仔细阅读《用户服务协议》《隐私政策》并勾选同意", CustomToast.toastText.getText().toString());
        // Clearing the toast means the next assertion can only pass if the quick-login click
        // raised its own toast.
        CustomToast.toastText = null;
        login.findViewById(R.id.tv_quick_login).performClick();
        assertEquals("请仔细阅读《用户服务协议》《隐私政策》并勾选同意", CustomToast.toastText.getText().toString());
        // Neither blocked click started an activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        // The service link passes an HTML string under "content", while the privacy link passes a
        // URL under "loadUrl".
        login.findViewById(R.id.tv_server).performClick();
        Intent service = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), service.getComponent().getClassName());
        assertEquals(WebViewActivity.Companion.getAuthorizationHtml(), service.getStringExtra("content"));
        login.findViewById(R.id.tv_privacy).performClick();
        assertEquals(WebViewActivity.Companion.getProtocolUrl(), shadowOf(login).getNextStartedActivity().getStringExtra("loadUrl"));
    }

    @Test
    public void codeLoginSavesTokenAndOpensMain() throws Exception {
        // Binds to loopback on a free port with the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/login/login_in_verifyCode.json", ex -> {
            // The raw request body is kept so the form encoding can be compared exactly at the
            // end.
            form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = "{\"code\":\"200\",\"message\":\"ok\",\"data\":\"tok-9\"}".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // The fixed content length lets the client read the JSON body and stop.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The base URL ends in "/" because Retrofit rejects base URLs without a trailing slash.
        RetrofitFactory.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        MainLooperCalls.install();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_username)).setText("13800000000");
        ((EditText) login.findViewById(R.id.edt_password)).setText("123456");
        ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
        login.findViewById(R.id.tv_login).performClick();

        // Polls for up to 200 × 50 ms = 10 s, idling the main looper each pass so the response
        // callback can run and finish the activity.
        for (int i = 0; i < 200 && !login.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The form carries the username field first and the code second, in the usual form
        // encoding.
        assertEquals("userName=13800000000&verifyCode=123456", form);
        assertEquals("tok-9", PrefKeys.getToken());
        // A successful code login also records that the clause was agreed.
        assertTrue(PrefKeys.Companion.isClauseAgreed());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
