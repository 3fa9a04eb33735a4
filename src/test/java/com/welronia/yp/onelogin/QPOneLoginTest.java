package com.welronia.yp.onelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.login.auth.ApiClient;
import app.login.auth.SpHelper;
import app.onepass.OnePassAuthenticator;
import app.onepass.VerifyApi;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.sun.net.httpserver.HttpServer;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QPOneLoginTest {
    static final String CONFIG = "{\"cid\":\"c1\",\"providers\":[{\"name\":\"geetest\",\"appId\":\"gt-1\"}]}";

    HttpServer server;
    /** Replies in order: "status body"; the last one repeats. */
    final Deque<String> replies = new ArrayDeque<>();
    final List<String> requests = new ArrayList<>();
    final List<String> results = new ArrayList<>();

    final QPResultCallback callback = new QPResultCallback() {
        @Override
        public void onSuccess(String result) {
            results.add("ok " + result);
        }

        @Override
        public void onFail(String failInfo) {
            results.add("fail " + failInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        QPOneLogin.instance = null;
        SpHelper.instance = null;
        OneLoginHelper.helper = null;
        ApiClient.commonHeaders = null;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String reply = replies.size() > 1 ? replies.poll() : replies.peek();
            byte[] body = reply.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        VerifyApi.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the main looper until the callbacks have given {@code count} results. */
    void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(results.toString(), count, results.size());
    }

    @Test
    public void initFetchesConfigAndCreatesService() throws Exception {
        replies.add("200 " + CONFIG);
        QPOneLogin login = QPOneLogin.getInstance();
        login.init(ApplicationProvider.getApplicationContext(), "captcha-1", callback);
        awaitResults(1);

        assertEquals("ok {\"msg\":\"success\",\"status\":200}", results.get(0));
        assertNotNull(login.authService);
        assertEquals("gt-1", SpHelper.getInstance(login.appContext).getJyAppId());
        assertTrue(requests.get(0), requests.get(0).startsWith("/api/oneverify/start "));
        assertEquals("captcha-1", new JSONObject(requests.get(0).split(" ", 2)[1]).getString("appId"));
    }

    @Test
    public void failedInitIsReportedAndALaterPreGetTokenIsAnswered() throws Exception {
        replies.add("500 config down");
        replies.add("200 " + CONFIG);
        QPOneLogin login = QPOneLogin.getInstance();
        login.init(ApplicationProvider.getApplicationContext(), "captcha-1", callback);
        awaitResults(1);
        assertEquals("fail config down", results.get(0));

        // preGetToken runs init again, then asks the server and the carrier for a pre-token.
        login.preGetToken(callback);
        awaitResults(2);
        JSONObject result = new JSONObject(results.get(1).substring(3));
        assertEquals(200, result.getInt("status"));
        assertEquals("success", result.getString("msg"));
        assertEquals("c1", result.getString("cid"));
        assertEquals(OneLoginHelper.operatorType, result.getString("operatorType"));
    }

    @Test
    public void smsCodeRequestRetriesWithTheServerTimeAfterError40020() throws Exception {
        replies.add("200 " + CONFIG);
        replies.add("400 {\"code\":40020,\"msg\":\"timestamp expired\"}");
        replies.add("200 {\"cid\":\"s1\"}");
        QPOneLogin login = QPOneLogin.getInstance();
        login.init(ApplicationProvider.getApplicationContext(), "captcha-1", callback);
        awaitResults(1);

        login.fetchToken("13900001111", callback);
        awaitResults(2);
        assertEquals("ok {\"cid\":\"s1\"}", results.get(1));
        JSONObject first = new JSONObject(requests.get(1).split(" ", 2)[1]);
        JSONObject retry = new JSONObject(requests.get(2).split(" ", 2)[1]);
        assertEquals("13900001111", retry.getString("phone"));
        // The retry carries the server's clock (the reply's Date header, whole seconds).
        assertEquals(0, retry.getLong("timestamp") % 1000);
        assertTrue(Math.abs(retry.getLong("timestamp") - first.getLong("timestamp")) < 5000);
    }

    @Test
    public void requestTokenSubmitsTheCarrierTokenAndReturnsTheResultWithCid() throws Exception {
        replies.add("200 " + CONFIG);
        replies.add("200 " + CONFIG);
        replies.add("200 {}");
        QPOneLogin login = QPOneLogin.getInstance();
        login.init(ApplicationProvider.getApplicationContext(), "captcha-1", callback);
        awaitResults(1);

        // No pre-token yet: one is fetched first, then the token page answers.
        login.requestToken(new OneLoginThemeConfig.Builder().build(), new AbsQPResultCallback() {
            @Override
            public void onSuccess(String result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFail(String failInfo) {
                callback.onFail(failInfo);
            }
        });
        awaitResults(2);
        JSONObject submitted = new JSONObject(requests.get(2).split(" ", 2)[1]);
        assertTrue(requests.get(2).startsWith("/api/oneverify/submitToken "));
        assertEquals("c1", submitted.getString("cid"));
        assertFalse(submitted.getString("token").isEmpty());
        JSONObject result = new JSONObject(results.get(1).substring(3));
        assertEquals(200, result.getInt("status"));
        assertEquals("c1", result.getString("cid"));
        assertEquals("v2.0.3", result.getString("sdk"));
        assertFalse(result.has("token"));
    }

    @Test
    public void smsScreenSendsTheCodeWithTheCidAndClosesOnSuccess() throws Exception {
        replies.add("200 " + CONFIG);
        replies.add("200 {\"cid\":\"s1\"}");
        replies.add("200 {\"phone\":\"13900001111\"}");
        QPOneLogin login = QPOneLogin.getInstance();
        login.init(ApplicationProvider.getApplicationContext(), "captcha-1", callback);
        awaitResults(1);

        login.requestSmsToken(callback);
        Intent started = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedActivity();
        ActivityYunpianSMSVerification screen = Robolectric.buildActivity(ActivityYunpianSMSVerification.class, started).setup().get();
        screen.phoneEt.setText("13900001111");
        screen.getCodeTv.performClick();
        awaitResults(2);
        screen.codeEt.setText("1234");
        screen.confirmBtn.performClick();
        awaitResults(3);

        assertEquals("ok {\"phone\":\"13900001111\"}", results.get(2));
        JSONObject verify = new JSONObject(requests.get(2).split(" ", 2)[1]);
        assertEquals("s1", verify.getString("cid"));
        assertEquals("1234", verify.getString("verificationCode"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void onePassAcceptsThisDevicesNumberOnly() throws Exception {
        replies.add("200 " + CONFIG);
        OnePassAuthenticator onePass = new OnePassAuthenticator(ApplicationProvider.getApplicationContext(),
                new Handler(Looper.getMainLooper()), "app-1");
        onePass.requestToken(OneLoginHelper.phone, callback);
        awaitResults(1);
        JSONObject submitted = new JSONObject(requests.get(1).split(" ", 2)[1]);
        assertEquals(OneLoginHelper.phone, submitted.getString("phone"));
        assertEquals("c1", new JSONObject(results.get(0).substring(3)).getString("cid"));

        onePass.requestToken("13900009999", callback);
        awaitResults(2);
        assertTrue(results.get(1), results.get(1).startsWith("fail "));
        assertEquals(3, requests.size());
    }
}
