/*
 * Backs OneLoginService with the login SDK helpers. preGetToken fetches a config on a new thread,
 * stores the returned id and fetch time in SpHelper, keeps cid in a field and then pre-fetches a
 * token. requestToken starts an AuthSession and hands control to AuthRunnable, which either calls
 * doRequestToken at once or pre-fetches first. doRequestToken opens the auth flow with an
 * AuthResultListener, whose submit tasks read cid and post back through handler, and the remaining
 * methods pass straight through to OneLoginHelper.
 */
package app.login.auth;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.welronia.yp.onelogin.QPOneLogin;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts OneLoginService to OneLoginHelper and QPOneLogin.
 */
public class OneLoginServiceImpl implements OneLoginService {

    /**
     * May be null, in which case requestToken skips the automatic SDK init.
     */
    public Context context;
    /**
     * Handler onto which failures from worker threads and the token submit result are posted.
     */
    public Handler handler;
    public String appId;

    /**
     * Written by preGetToken from a successful config response and read later by SubmitTokenTask
     * and SubmitTokenResultTask; it stays null until a config fetch succeeds and is set to an
     * empty string if the response lacks it.
     */
    public String cid;

    public OneLoginServiceImpl(Context context, Handler handler, String appId) {
        this.context = context;
        this.handler = handler;
        this.appId = appId;
    }

    @Override
    public String getSecurityPhone() {
        return OneLoginHelper.with().getSecurityPhone();
    }

    /**
     * callback may be null; the whole flow still runs and only the reports are skipped.
     */
    @Override
    public void preGetToken(@Nullable final QPResultCallback callback) {
        Logger.info("preGetToken start");
        QPOneLogin.getInstance().applyRegisterViewConfig();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocking config fetch, which is why it runs on this new thread.
                final ApiClient.ApiResult<JSONObject> apiResult = ApiClient.fetchConfig(appId);
                Logger.info("preGetToken start result = " + apiResult.toString());
                if (apiResult.isSuccess()) {
                    String jyAppId = ResultBuilder.extractJyAppId(apiResult.getData());
                    SpHelper.getInstance(context).setJyAppId(jyAppId);
                    // The fetch time is stored with the id, in milliseconds since the epoch.
                    SpHelper.getInstance(context).putLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", System.currentTimeMillis());
                    cid = apiResult.getData().optString("cid");
                    Logger.info("preGetToken wait for result");
                    OneLoginHelper.with().preGetToken(jyAppId, 15000, new AbstractOneLoginListener() {
                        @Override
                        public void onResult(final JSONObject result) {
                            try {
                                Logger.info("preGetToken result = " + result.toString());
                                int status = result.getInt("status");
                                if (status == 200) {
                                    // A 200 status builds the success JSON from ResultBuilder's
                                    // base and adds msg, operatorType, status and the stored cid;
                                    // any other status reports code -4 with the raw result, and a
                                    // missing status reports -1.
                                    JSONObject successResult = new JSONObject(ResultBuilder.buildSuccess());
                                    successResult.put("msg", result.optString("msg"));
                                    successResult.put("operatorType", result.optString("operatorType"));
                                    successResult.put("status", status);
                                    successResult.put("cid", cid);
                                    if (callback != null) {
                                        callback.onSuccess(successResult.toString());
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onFail(ResultBuilder.failResult(-4, result));
                                    }
                                }
                            } catch (JSONException e) {
                                Logger.error("preGetToken JSONException " + e.toString());
                                if (callback != null) {
                                    callback.onFail(ResultBuilder.failResult(-1, "preGetToken JSONException " + e.toString()));
                                }
                            }
                        }
                    });
                } else {
                    Logger.error("preGetToken start error " + apiResult.toString());
                    if (callback != null) {
                        // This failure is posted through handler, so the callback runs on the
                        // handler's thread with the config result's code and message.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFail(ResultBuilder.failResult(apiResult.getCode(),
                                        "preGetToken start",
                                        apiResult.getMessage()));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Each call gets its own AuthSession, started here before any work; the SDK is initialised
     * first if it is not yet and a context is set, then the checks and request run on a new thread
     * via AuthRunnable.
     */
    @Override
    public void requestToken(@NonNull final OneLoginThemeConfig oneLoginThemeConfig, @NonNull final AbsQPResultCallback callback) {
        AuthSession session = new AuthSession();
        session.start();
        if (!OneLoginHelper.with().isInitSuccess() && context != null) {
            OneLoginHelper.with().init(context);
            Logger.info("requestToken auto init sdk");
        }
        Logger.info("requestToken start");
        new Thread(new AuthRunnable(this, session, oneLoginThemeConfig, callback)).start();
    }

    /**
     * Shared end step of both request paths, reached once the pre-fetch is known to be usable;
     * markWaiting is called before the request, and the AuthResultListener keeps this service, the
     * session and the callback for the result.
     */
    public final void doRequestToken(@NonNull OneLoginThemeConfig oneLoginThemeConfig, final AuthSession session, @NonNull final AbsQPResultCallback callback) {
        try {
            session.markWaiting();
            Logger.info("requestToken wait for result");
            QPOneLogin.getInstance().applyRegisterViewConfig();
            OneLoginHelper.with()
                    .requestToken(oneLoginThemeConfig, new AuthResultListener(this, session, callback));
        } catch (final NullPointerException e) {
            Logger.error("requestToken NullPointerException = " + e.toString());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFail(ResultBuilder.failResult(-1, e.toString()));
                }
            });
        }
    }

    @Override
    public String getSimOperator(Context context) {
        return OneLoginHelper.with().getSimOperator(context);
    }

    @Override
    public boolean isPrivacyChecked() {
        return OneLoginHelper.with().isPrivacyChecked();
    }

    @Override
    public void dismissAuthActivity() {
        OneLoginHelper.with().dismissAuthActivity();
    }

    @Override
    public void cancelAuth() {
        OneLoginHelper.with().cancel();
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        OneLoginHelper.with().setWebViewClient(webViewClient);
    }

}
