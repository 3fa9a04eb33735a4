// Stand-in for the app's server: the part standing for the login library's sign-in server
// JSON requests, replies read by app/onepass/VerifyApi and app.login.auth.ApiClient. 200 is the
// only success; failures answer HTTP 400 with {code, msg}. Issued cids feed the app server's
// get_phoneNumber once they are verified.
package stubs.server;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.Reply;
import stubs.server.StubServer.Req;

class AuthApi {

    static final long SESSION_MILLIS = 10 * 60_000;
    static final long CLOCK_SKEW_MILLIS = 5 * 60_000;

    /** One sign-in: the cid handed out, and the phone once the carrier token or SMS code proved it. */
    static class Session {
        String cid, appId, smsPhone, smsCode, phone;
        long expires;
    }

    private final StubServer s;

    AuthApi(StubServer s) {
        this.s = s;
    }

    void register() {
        s.route("api/oneverify/start", this::start);
        s.route("api/oneverify/submitToken", this::submitToken);
        s.route("api/smsverify/start", this::smsStart);
        s.route("api/smsverify/verify", this::smsVerify);
    }

    private Reply error(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return s.json(400, m);
    }

    private static String appId(Req r) {
        return !r.p("appId").isEmpty() ? r.p("appId") : !r.p("captchaId").isEmpty() ? r.p("captchaId") : r.header("x-captcha-id");
    }

    private Reply needAppId(Req r) {
        return appId(r).isEmpty() ? error(40001, "appId required") : null;
    }

    /** {providers: [{name: "geetest", appId}]} (+ cid): the carrier SDK's app id belonging to this app id. */
    private Map<String, Object> providers(Req r, String cid) {
        Map<String, Object> provider = new LinkedHashMap<>();
        provider.put("name", "geetest");
        provider.put("appId", "jy" + StubServer.md5(appId(r)).substring(0, 16));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cid", cid);
        m.put("providers", List.of(provider));
        return m;
    }

    private Session newSession(Req r) {
        Session session = new Session();
        session.cid = s.hex(16);
        session.appId = appId(r);
        session.expires = System.currentTimeMillis() + SESSION_MILLIS;
        s.authSessions.put(session.cid, session);
        return session;
    }

    private Session session(Req r) {
        Session session = s.authSessions.get(r.p("cid"));
        return session == null || session.expires < System.currentTimeMillis() ? null : session;
    }

    private Reply start(Req r) {
        Reply bad = needAppId(r);
        return bad != null ? bad : s.json(200, providers(r, newSession(r).cid));
    }

    /**
     * The carrier token from the SDK proves the device's number. The stand-in carrier knows one
     * number (stub.carrierPhone); OnePass sends the number typed in, which must be that one.
     */
    private Reply submitToken(Req r) {
        Session session = session(r);
        if (session == null) {
            return error(40004, "cid invalid or expired");
        }
        if (r.p("token").isEmpty() || r.p("process_id").isEmpty()) {
            return error(40005, "token and process_id required");
        }
        String phone = r.p("phone");
        JsonElement pparams = r.json == null ? null : r.json.get("pparams");
        if (phone.isEmpty() && pparams != null && pparams.isJsonObject() && pparams.getAsJsonObject().has("phone")) {
            phone = pparams.getAsJsonObject().get("phone").getAsString();
        }
        if (!phone.isEmpty() && !phone.equals(s.carrierPhone)) {
            return error(40006, "phone does not match the device");
        }
        session.phone = s.carrierPhone;
        s.log("sign-in cid " + session.cid + " verified by carrier token for " + session.phone);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cid", session.cid);
        m.put("msg", "success");
        return s.json(200, m);
    }

    /** Sends a code by "SMS" (the log). A timestamp off the server clock answers 40020 with the server's time. */
    private Reply smsStart(Req r) {
        Reply bad = needAppId(r);
        if (bad != null) {
            return bad;
        }
        String phone = r.p("phone");
        if (!StubServer.isPhone(phone)) {
            return error(40002, "phone invalid");
        }
        long ts = parseLong(r.p("timestamp"));
        long now = System.currentTimeMillis();
        if (Math.abs(now - ts) > CLOCK_SKEW_MILLIS) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("code", 40020);
            m.put("msg", "timestamp expired");
            m.put("timestamp", now);
            return s.json(400, m);
        }
        if (r.p("sign").isEmpty()) {
            return error(40003, "sign required");
        }
        Session session = newSession(r);
        session.smsPhone = phone;
        session.smsCode = s.digits(6);
        s.log("SMS to " + phone + ": " + session.smsCode);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cid", session.cid);
        m.put("msg", "success");
        return s.json(200, m);
    }

    private static long parseLong(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Reply smsVerify(Req r) {
        Session session = session(r);
        if (session == null || session.smsCode == null) {
            return error(40004, "cid invalid or expired");
        }
        if (!session.smsCode.equals(r.p("verificationCode"))) {
            return error(40007, "verification code wrong");
        }
        session.smsCode = null;
        session.phone = session.smsPhone;
        s.log("sign-in cid " + session.cid + " verified by SMS for " + session.phone);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cid", session.cid);
        m.put("phone", session.phone);
        m.put("token", s.hex(16));
        return s.json(200, m);
    }
}
