/*
 * Robolectric tests that drive QPOneLogin, the SMS screen and OnePassAuthenticator against a local
 * StubServer and check the JSON each result carries. Every result reaches one shared callback,
 * which appends "ok " or "fail " plus the payload to a list. awaitResults pumps the main looper
 * until that list reaches a given length, so results are indexed in arrival order. setUp clears
 * the static singletons and headers and points VerifyApi at a newly started server.
 */
package com.welronia.yp.onelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import app.login.auth.ApiClient;
import app.login.auth.SpHelper;
import app.onepass.OnePassAuthenticator;
import app.onepass.VerifyApi;

import com.cmic.sso.sdk.AuthRegisterViewConfig;
import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onepassv2.OnePassHelper;
import com.sun.net.httpserver.HttpServer;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** The login library's jobs from their public calls, against the stand-in sign-in server and SDKs. */
@RunWith(RobolectricTestRunner.class)
public class QPOneLoginTest {
    static final String CARRIER_PHONE = OneLoginHelper.phone;   // the stand-in carrier's number for this device
    static final String OTHER_PHONE = "13900001111";

    final Application app = ApplicationProvider.getApplicationContext();
    final StubServer server = new StubServer();
    final List<String> results = new ArrayList<>();

    /** Serves as QPResultCallback and as the token page's AbsQPResultCallback. */
    final AbsQPResultCallback callback = new AbsQPResultCallback() {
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
        // These statics outlive a single test, and nulling them makes each test start with no
        // instance, so a call before init gets the -2 reply.
        QPOneLogin.instance = null;
        SpHelper.instance = null;
        OneLoginHelper.helper = null;
        OnePassHelper.helper = null;
        ApiClient.commonHeaders = null;
        VerifyApi.headers = null;
        // The server is started with port 0, so the base URL is read back afterwards; tests that
        // restart it set VerifyApi.baseUrl again.
        server.start(0);
        VerifyApi.baseUrl = server.baseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
        // These two statics are changed by the SDK-failure test; restoring them keeps later tests
        // from inheriting an empty phone or an expired code.
        OneLoginHelper.phone = CARRIER_PHONE;
        OneLoginHelper.accessCodeValidMs = 120_000;
    }

    /** Runs the main looper until the callbacks have given {@code count} results. */
    void awaitResults(int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s: sleeping lets background requests finish, and
        // idle() runs what they posted. The assertion message is the list, so a timeout shows what
        // did arrive.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(results.toString(), count, results.size());
    }

    JSONObject result(int i) throws Exception {
        // Drops the prefix up to the first space, so "fail {\"status\":-6}" gives {"status":-6}; a
        // payload that is not JSON throws here.
        return new JSONObject(results.get(i).substring(results.get(i).indexOf(' ') + 1));
    }

    QPOneLogin init() throws Exception {
        QPOneLogin login = QPOneLogin.getInstance();
        login.init(app, "captcha-1", callback);
        // Waits for one result beyond those present and requires it to be the success reply, so a
        // test that starts with init finds its own results from index 1.
        awaitResults(results.size() + 1);
        assertEquals("ok {\"msg\":\"success\",\"status\":200}", results.get(results.size() - 1));
        return login;
    }

    ActivityYunpianSMSVerification startedSmsScreen() {
        // Pops the next started intent and builds the screen from it, so the screen gets the
        // extras that requestSmsToken put there.
        return Robolectric.buildActivity(ActivityYunpianSMSVerification.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void initAndServerFailuresAreReportedAndALaterRequestIsAnswered() throws Exception {
        QPOneLogin login = QPOneLogin.getInstance();
        login.preGetToken(callback);
        // With nothing listening, the init fetch fails (result 1), and the pre-token requested
        // after it gets -3 (result 2).
        server.stop();
        login.init(app, "captcha-1", callback);
        awaitResults(2);
        login.preGetToken(callback);
        awaitResults(3);
        // A restart may bring a new port, so baseUrl is set again; no second init call is made,
        // yet the next pre-token is answered with ok.
        server.start(0);
        VerifyApi.baseUrl = server.baseUrl();
        login.preGetToken(callback);
        awaitResults(4);
        // Stopped again after a successful run: now the pre-token's server step fails, reporting
        // -1 and a message that names that step.
        server.stop();
        login.preGetToken(callback);
        awaitResults(5);

        assertEquals("fail {\"msg\":\"need init first\",\"status\":-2}", results.get(0));
        assertTrue(results.get(1), results.get(1).startsWith("fail "));
        assertEquals("fail {\"msg\":\"init fail\",\"status\":-3}", results.get(2));
        assertTrue(results.get(3), results.get(3).startsWith("ok "));
        // Once initialised, a failed server step of the pre-token is reported with its code.
        assertEquals(-1, result(4).getInt("status"));
        assertTrue(results.get(4), result(4).getString("msg").startsWith("preGetToken start "));
    }

    @Test
    public void aRequestMadeWhileTheInitFetchRunsGetsItsOutcome() throws Exception {
        QPOneLogin login = QPOneLogin.getInstance();
        server.stop();
        login.init(app, "captcha-1", callback);
        // Requested while the init fetch is still running, before any looper pumping; the -3 is
        // expected as the second result, after the init's own failure.
        login.preGetToken(callback);
        awaitResults(2);
        assertEquals("fail {\"msg\":\"init fail\",\"status\":-3}", results.get(1));
    }

    @Test
    public void oneClickLoginWithTheCarrierPhone() throws Exception {
        QPOneLogin login = init();
        // One register view is added; dismissAuthActivity must leave it in place, and only cancel
        // clears it.
        login.addOneLoginRegisterViewConfig("extra", new AuthRegisterViewConfig());
        login.preGetToken(callback);
        // The second call arrives while the first is in flight, so it is refused with -6 and
        // reported before the first call's success.
        login.preGetToken(callback);
        awaitResults(3);
        assertEquals("fail {\"msg\":\"preGetToken busy\",\"status\":-6}", results.get(1));
        JSONObject pre = result(2);
        assertEquals("success", pre.getString("msg"));
        assertEquals(200, pre.getInt("status"));
        assertEquals(OneLoginHelper.operatorType, pre.getString("operatorType"));
        // The carrier number comes back masked: the first three and last four digits are kept and
        // the middle four are starred.
        assertEquals("138****8000", login.getSecurityPhone());

        login.requestToken(new OneLoginThemeConfig.Builder().build(), callback);
        login.requestToken(new OneLoginThemeConfig.Builder().build(), callback);
        awaitResults(5);
        assertEquals("fail {\"msg\":\"requestToken busy\",\"status\":-6}", results.get(3));
        JSONObject token = result(4);
        assertEquals(200, token.getInt("status"));
        // The token reply reuses the pre-token's cid, and the server log ties that cid to the
        // carrier phone.
        assertEquals(pre.getString("cid"), token.getString("cid"));
        assertEquals("v2.0.3", token.getString("sdk"));
        assertFalse(token.has("token"));
        assertTrue(server.log().contains("sign-in cid " + pre.getString("cid") + " verified by carrier token for " + CARRIER_PHONE));

        assertTrue(OneLoginHelper.with().authPageShown);
        login.dismissAuthActivity();
        assertFalse(OneLoginHelper.with().authPageShown);
        assertEquals(1, OneLoginHelper.with().registerViews.size());
        login.cancel();
        assertTrue(OneLoginHelper.with().registerViews.isEmpty());
    }

    @Test
    public void sdkFailuresAreMinus4ForThePreTokenAndMinus5ForTheToken() throws Exception {
        QPOneLogin login = init();
        // With an empty carrier phone, the pre-token fails in its SDK step, which is reported as
        // -4.
        OneLoginHelper.phone = "";
        login.preGetToken(callback);
        awaitResults(2);
        assertEquals(-4, result(1).getInt("status"));

        OneLoginHelper.phone = CARRIER_PHONE;
        // The phone is restored but the access code has zero lifetime, so the failure expected now
        // is the SDK's token step: -5.
        OneLoginHelper.accessCodeValidMs = 0;
        login.requestToken(new OneLoginThemeConfig.Builder().build(), callback);
        awaitResults(3);
        assertEquals(-5, result(2).getInt("status"));
    }

    @Test
    public void smsLoginWithAnotherPhoneAfterOneWrongCode() throws Exception {
        QPOneLogin login = init();
        login.requestSmsToken(callback);
        ActivityYunpianSMSVerification screen = startedSmsScreen();
        // Ten digits, one short of the eleven in OTHER_PHONE, keep the get-code button disabled;
        // the full number enables it.
        screen.phoneEt.setText(OTHER_PHONE.substring(1));
        assertFalse(screen.getCodeTv.isEnabled());
        screen.phoneEt.setText(OTHER_PHONE);
        assertTrue(screen.getCodeTv.isEnabled());
        // Sending the code gives one result and stores the server's cid on the screen, which the
        // final result must repeat.
        screen.getCodeTv.performClick();
        awaitResults(2);
        assertFalse(screen.cid.isEmpty());

        // The 60 s countdown: "get code" comes back after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(screen.getCodeTv.isEnabled());
        // At 59 s the countdown still holds the button; two more seconds pass the 60 s mark and
        // bring back its text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(screen.getCodeTv.isEnabled());
        assertEquals(screen.getString(R.string.qp_get_verification), screen.getCodeTv.getText().toString());

        String code = server.lastSms(OTHER_PHONE);
        screen.codeEt.setText(code.substring(0, 3));
        assertFalse(screen.confirmBtn.isEnabled());
        // A leading 0 makes a wrong code that confirm still accepts; the server's 400 is reported
        // and the screen stays open for another try.
        screen.codeEt.setText("0" + code);
        screen.confirmBtn.performClick();
        awaitResults(3);
        assertEquals(400, result(2).getInt("status"));
        assertTrue(results.get(2), results.get(2).contains("verification code wrong"));
        assertFalse(screen.isFinishing());

        // The right code reports the entered phone and the screen's cid, then closes the screen.
        screen.codeEt.setText(code);
        screen.confirmBtn.performClick();
        awaitResults(4);
        assertEquals(OTHER_PHONE, result(3).getString("phone"));
        assertEquals(screen.cid, result(3).getString("cid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void smsScreenBackReports1001AndNeedsNoCallbackWhenStartedDirectly() throws Exception {
        // Started directly, the screen has no callback; getting a code and pressing back must
        // still finish it without throwing.
        ActivityYunpianSMSVerification direct = Robolectric.buildActivity(ActivityYunpianSMSVerification.class).setup().get();
        direct.phoneEt.setText(OTHER_PHONE);
        direct.getCodeTv.performClick();
        direct.findViewById(R.id.qp_back_iv).performClick();
        assertTrue(direct.isFinishing());

        QPOneLogin login = init();
        login.requestSmsToken(callback);
        ActivityYunpianSMSVerification screen = startedSmsScreen();
        screen.findViewById(R.id.qp_back_iv).performClick();
        // Back reports 1001 at once, without looper pumping; the exact string also fixes the key
        // order, status before msg.
        assertEquals("fail {\"status\":1001,\"msg\":\"User cancels login\"}", results.get(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void smsCodeRequestRetriesWithTheServerTimeAfterError40020() throws Exception {
        QPOneLogin login = init();
        // A server whose clock is far from the device's: the first request gets 40020.
        List<String> sent = new ArrayList<>();
        HttpServer skewed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first request gets HTTP 400 with code 40020 and every later one gets 200 with cid
        // s1; each request body is kept for the checks below.
        skewed.createContext("/", exchange -> {
            sent.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = (sent.size() == 1 ? "{\"code\":40020,\"msg\":\"timestamp expired\"}" : "{\"cid\":\"s1\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(sent.size() == 1 ? 400 : 200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        skewed.start();
        VerifyApi.baseUrl = "http://127.0.0.1:" + skewed.getAddress().getPort() + "/";
        // Two requests go out but only one result is awaited, and it is the ok, so the 40020 reply
        // is retried rather than reported.
        login.fetchToken(OTHER_PHONE, callback);
        awaitResults(2);
        skewed.stop(0);

        assertEquals("ok {\"cid\":\"s1\"}", results.get(1));
        JSONObject retry = new JSONObject(sent.get(1));
        assertEquals(OTHER_PHONE, retry.getString("phone"));
        // The retry carries the server's clock (the reply's Date header, whole seconds).
        assertEquals(0, retry.getLong("timestamp") % 1000);
        // The server clock is the test machine's, so both stamps lie within 5 s; the whole-second
        // check shows the header was used, since a device time ending in 123 ms would fail it.
        assertTrue(Math.abs(retry.getLong("timestamp") - new JSONObject(sent.get(0)).getLong("timestamp")) < 5000);
    }

    @Test
    public void onePassAcceptsThisDevicesNumberOnly() throws Exception {
        Handler main = new Handler(Looper.getMainLooper());
        // Built directly with a main-looper Handler and app id app-1, without QPOneLogin or init.
        OnePassAuthenticator onePass = new OnePassAuthenticator(app, main, "app-1");
        onePass.requestToken(CARRIER_PHONE, callback);
        awaitResults(1);
        String cid = result(0).getString("cid");
        assertTrue(server.log().contains("sign-in cid " + cid + " verified by carrier token for " + CARRIER_PHONE));
        // The submit's result carries the server's reply.
        Map<String, Object> submit = new HashMap<>();
        submit.put("cid", cid);
        submit.put("token", "t1");
        submit.put("process_id", "p1");
        // Called on the test thread with a hand-built map; the reply body returns the cid that was
        // sent.
        assertEquals(cid, VerifyApi.submitToken(submit).getBody().getString("cid"));

        onePass.requestToken(OTHER_PHONE, callback);
        awaitResults(2);
        assertEquals(-40201, result(1).getInt("status"));

        new OnePassAuthenticator(app, main, "").requestToken(CARRIER_PHONE, callback);
        awaitResults(3);
        assertEquals(400, result(2).getInt("status"));
    }

    @Test
    public void aReplyThatIsNotJsonIsAFailure() throws Exception {
        QPOneLogin login = init();
        // A network that answers every request with its own sign-in page.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            // Status 200 with an HTML body, so the failure has to come from reading the reply, not
            // from its HTTP code.
            byte[] body = "<html><body>Wi-Fi sign-in</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        portal.start();
        VerifyApi.baseUrl = "http://127.0.0.1:" + portal.getAddress().getPort() + "/";
        // The OnePass token, the code check and the pre-token each hit this page, and each is
        // expected to report -1.
        new OnePassAuthenticator(app, new Handler(Looper.getMainLooper()), "app-1").requestToken(CARRIER_PHONE, callback);
        awaitResults(2);
        login.fetchTokenWithParams("cid-1", "123456", callback);
        awaitResults(3);
        login.preGetToken(callback);
        awaitResults(4);
        portal.stop(0);

        assertEquals(-1, result(1).getInt("status"));
        assertEquals(-1, result(2).getInt("status"));
        assertEquals(-1, result(3).getInt("status"));
    }
}
