/*
 * Holds the process-wide login state and sends every flow through one setup path. init builds the
 * main-thread handler, the shared request headers and the auth service, using an app ID cached
 * less than five minutes ago or fetched by an InitTask. ensureInitialized reruns init whenever the
 * stored app ID or the service is missing. Token, pre-fetch and SMS requests first wait on
 * ensureInitialized, then work through the auth service or on new threads, and their results come
 * back through mainHandler. The busy flags and the initWaiting list keep overlapping calls from
 * starting duplicate work.
 */
package com.welronia.yp.onelogin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.login.auth.ApiClient;
import app.login.auth.ApiClient.ApiResult;
import app.login.auth.DeviceInfoUtils;
import app.login.auth.Logger;
import app.login.auth.OneLoginService;
import app.login.auth.OneLoginServiceImpl;
import app.login.auth.ResultBuilder;
import app.login.auth.SpHelper;

import com.cmic.sso.sdk.AuthRegisterViewConfig;
import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.welronia.yp.onelogin.callback.AbsQPResultCallback;
import com.welronia.yp.onelogin.callback.QPResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Purpose：本类是一键登录SDK的入口类及核心功能接口类
 * <p>
 */
public class QPOneLogin {
    /**
     * Created by init on the main looper and null until then. Worker threads post their results
     * through it.
     */
    public Handler mainHandler;
    /**
     * Created lazily by getInstance.
     */
    public static QPOneLogin instance = null;
    /**
     * Null until init creates it, either at once from a fresh cached app ID or later through
     * InitSuccessNotifier. Methods that use it without going through ensureInitialized check for
     * null first.
     */
    public OneLoginService authService;
    /**
     * True from the start of an InitTask fetch until one of its notifiers runs. While it is set,
     * further init calls queue their callbacks in initWaiting.
     */
    public boolean initializing = false;
    /**
     * Set while a pre-fetch is in flight, so a second preGetToken call fails with code -6 instead
     * of starting another.
     */
    public boolean preGetBusy;
    /**
     * Static so that every init can reapply the last log setting to the helper.
     */
    public static boolean logEnabled;
    public Context appContext;
    /**
     * The app ID given to init. ensureInitialized fails with code -2 while it is empty, so init
     * must have run first.
     */
    public String captchaId;
    /**
     * Set while a token request is in flight. A second requestToken call meanwhile fails with code
     * -6.
     */
    public boolean requestBusy;
    /**
     * Set by requestSmsToken and handed to the SMS screen through getSmsCallback.
     */
    public QPResultCallback smsCallback;
    public Application.ActivityLifecycleCallbacks smsLifecycleCallbacks;
    /**
     * Holds the pending custom page config under two fixed keys. addOneLoginRegisterViewConfig
     * clears it before storing one ID and config pair.
     */
    public Map<String, Object> registerViewConfigs = new HashMap<>();
    /**
     * Callbacks of init calls made since the current fetch started, including the call that
     * started it. takeInitWaiting drains it when the outcome arrives.
     */
    public List<QPResultCallback> initWaiting = new ArrayList<>();

    public static QPOneLogin getInstance() {
        if (instance == null) {
            synchronized (QPOneLogin.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new QPOneLogin();
                }
            }
        }
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * SDK版本号
     */
    public String getSDKVersion() {
        return "v2.0.3";
    }

    /**
     * 是否需要启用log
     *
     * @param enable true:启用，false:不启用
     */
    public void setLogEnable(boolean enable) {
        logEnabled = enable;
        // Each init applies the static flag again, so the setting still holds when init runs after
        // this call.
        OneLoginHelper.with().setLogEnable(logEnabled);
    }

    /**
     * 初始化SDK。
     * 初始化极验OneLogin SDK，设置请求头，并在获取到极验appID后创建一键登录服务。
     *
     * @param appID   服务端appID
     * @param context app的上下文
     */
    public void init(Context context, String appID, @NonNull QPResultCallback callback) {
        OneLoginHelper.with().setLogEnable(logEnabled);
        // The application context is kept because it outlives any activity, and it is later used
        // to start the SMS screen and to re-run init.
        appContext = context.getApplicationContext();
        captchaId = appID;
        mainHandler = new Handler(Looper.getMainLooper());
        OneLoginHelper.with().init(context);
        final SpHelper spHelper = SpHelper.getInstance(context);
        String clientId = spHelper.getString("KEY_STRING_CLIENT_ID", "");
        // The client ID is made once, as the 32 hex characters of a UUID with its 4 dashes
        // removed. Later inits reuse it from preferences, so x-client-id stays the same across
        // runs.
        if (TextUtils.isEmpty(clientId)) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            spHelper.putString("KEY_STRING_CLIENT_ID", clientId);
        }
        // Read back by DeviceInfoUtils for the captchaId of the x-app-info header.
        spHelper.putString("KEY_STRING_APP_ID", appID);
        // The shared headers are built only on the first init, and later inits leave them as they
        // are. The location entry is refreshed on every call by the line below.
        if (ApiClient.commonHeaders == null) {
            ApiClient.commonHeaders = new HashMap<>();
            String userAgent = DeviceInfoUtils.getUserAgent(context);
            ApiClient.commonHeaders.put("User-Agent", userAgent + "/YunPianOneLoginSDK/v2.0.3");
            ApiClient.commonHeaders.put("x-client-id", clientId);
            ApiClient.commonHeaders.put("x-app-info", DeviceInfoUtils.buildQueryString(context));
            ApiClient.commonHeaders.put("x-captcha-id", appID);
        }
        DeviceInfoUtils.updateLocationHeader(context, ApiClient.commonHeaders);
        // The saved time is written by InitTask after each successful fetch.
        final String jyAppId = SpHelper.getInstance(context).getString("KEY_JY_APP_ID", "");
        final long jyAppIdSaveTime = SpHelper.getInstance(context).getLong("KEY_LAST_UPDATE_JY_APP_ID_TIME", 0L);
        // 缓存的极验appID在5分钟内有效，直接创建服务
        if (System.currentTimeMillis() - jyAppIdSaveTime < 5 * 60 * 1000) {
            if (!TextUtils.isEmpty(jyAppId)) {
                // This path calls back on the caller's thread before init returns, not through
                // mainHandler or initWaiting.
                initializing = false;
                authService = new OneLoginServiceImpl(context, mainHandler, appID);
                callback.onSuccess(ResultBuilder.buildSuccess());
                return;
            }
        }

        // A call that arrives while a fetch is already running waits for that fetch's result.
        if (initializing) {
            initWaiting.add(callback);
            return;
        }
        initializing = true;
        initWaiting.add(callback);
        // The config fetch runs on a worker thread and posts its outcome through mainHandler, so
        // mainHandler must be created before this point. Every waiting caller gets the outcome.
        new Thread(new InitTask(this, appID, new QPResultCallback() {
            @Override
            public void onSuccess(final String t) {
                // Iterating a copy means a callback that calls init again adds to the emptied
                // list, not to the list being walked.
                for (QPResultCallback waiting : takeInitWaiting()) {
                    waiting.onSuccess(t);
                }
            }

            @Override
            public void onFail(final String failInfo) {
                for (QPResultCallback waiting : takeInitWaiting()) {
                    waiting.onFail(failInfo);
                }
            }
        }, context)).start();
    }

    /**
     * Succeeds at once with an empty string when the app ID is stored and the service exists;
     * otherwise it reruns init with the saved context and captcha ID. Any init failure is replaced
     * by a logged code -3 error, so callers never see the original init message.
     */
    public final void ensureInitialized(@NonNull final QPResultCallback callback) {
        if (TextUtils.isEmpty(captchaId)) {
            String tmp = ResultBuilder.buildError(-2);
            Logger.error(tmp);
            callback.onFail(tmp);
            return;
        }
        SpHelper spHelper = SpHelper.getInstance(appContext);
        if (TextUtils.isEmpty(spHelper.getJyAppId()) || authService == null) {
            init(appContext, captchaId, new QPResultCallback() {
                @Override
                public void onSuccess(final String t) {
                    callback.onSuccess(t);
                }

                @Override
                public void onFail(final String failInfo) {
                    String tmp = ResultBuilder.buildError(-3);
                    Logger.error(tmp);
                    callback.onFail(tmp);
                }
            });
            return;
        }
        callback.onSuccess("");
    }


    /**
     * 用SDK内置UI发起授权登录请求
     *
     * @param themeConfig UI配置
     * @param callback    回调接口
     */
    public void requestToken(@NonNull final OneLoginThemeConfig themeConfig, @NonNull final AbsQPResultCallback callback) {
        // requestBusy is set only after initialization succeeds and is cleared only in the success
        // and fail relays below. Any other events pass through without touching it.
        ensureInitialized(new QPResultCallback() {
            @Override
            public void onSuccess(final String t) {
                if (!requestBusy) {
                    requestBusy = true;
                    authService.requestToken(themeConfig, new AbsQPResultCallback() {
                        @Override
                        public void onSuccess(final String t) {
                            // The flag is cleared after the caller's callback returns, so a
                            // requestToken call made inside that callback is still refused as
                            // busy.
                            callback.onSuccess(t);
                            requestBusy = false;
                        }

                        @Override
                        public void onFail(final String failInfo) {
                            callback.onFail(failInfo);
                            requestBusy = false;
                        }

                        @Override
                        public void onAuthWebActivityCreate(final Activity activity) {
                            callback.onAuthWebActivityCreate(activity);
                        }

                        @Override
                        public void onAuthActivityCreate(final Activity activity) {
                            callback.onAuthActivityCreate(activity);
                        }

                        @Override
                        public void onPrivacyClick(final String name, final String url) {
                            callback.onPrivacyClick(name, url);
                        }

                        @Override
                        public void onLoginButtonClick() {
                            callback.onLoginButtonClick();
                        }

                        @Override
                        public void onPrivacyCheckBoxClick(final boolean isChecked) {
                            callback.onPrivacyCheckBoxClick(isChecked);
                        }
                    });
                    return;
                }
                callback.onFail(ResultBuilder.buildErrorWithMessage(-6, "requestToken busy"));
            }

            @Override
            public void onFail(final String failInfo) {
                callback.onFail(failInfo);
            }
        });
    }

    /**
     * 获取当前SIM卡的运营商
     */
    public String getSimOperator(final Context context) {
        // Returns an empty string while the service has not been created; isPrivacyChecked and
        // getSecurityPhone fall back the same way.
        return authService != null ? authService.getSimOperator(context) : "";
    }

    /**
     * 判断用户是否勾选协议
     */
    public boolean isPrivacyChecked() {
        return authService != null && authService.isPrivacyChecked();
    }

    /**
     * 预取号
     */
    public void preGetToken(@Nullable final QPResultCallback callback) {
        // callback may be null, so each relay checks it first. preGetBusy is cleared on both
        // outcomes whether or not anyone is notified.
        ensureInitialized(new QPResultCallback() {
            @Override
            public void onSuccess(final String t) {
                if (!preGetBusy) {
                    preGetBusy = true;
                    authService.preGetToken(new QPResultCallback() {
                        @Override
                        public void onSuccess(final String s) {
                            if (callback != null) {
                                callback.onSuccess(s);
                            }
                            preGetBusy = false;
                        }

                        @Override
                        public void onFail(final String failInfo) {
                            if (callback != null) {
                                callback.onFail(failInfo);
                            }
                            preGetBusy = false;
                        }
                    });
                    return;
                }
                if (callback != null) {
                    callback.onFail(ResultBuilder.buildErrorWithMessage(-6, "preGetToken busy"));
                }
            }

            @Override
            public void onFail(final String failInfo) {
                if (callback != null) {
                    callback.onFail(failInfo);
                }
            }
        });
    }

    /**
     * 获取当前手机号码
     */
    public String getSecurityPhone() {
        return authService != null ? authService.getSecurityPhone() : "";
    }

    /**
     * 关闭登录页
     */
    public void dismissAuthActivity() {
        if (authService != null) {
            authService.dismissAuthActivity();
        }
    }

    /**
     * 取消认证，并清除授权页配置和短信页生命周期监听
     */
    public void cancel() {
        if (authService != null) {
            authService.cancelAuth();
        }
        // Clearing the configs means a later applyRegisterViewConfig does nothing until a new pair
        // is added.
        registerViewConfigs.clear();
        smsLifecycleCallbacks = null;
    }

    /**
     * 注册短信验证页的Activity生命周期监听
     */
    public void registerSmsAuthActivityLifecycleCallback(Application.ActivityLifecycleCallbacks callback) {
        smsLifecycleCallbacks = callback;
    }

    public Application.ActivityLifecycleCallbacks getSmsLifecycleCallbacks() {
        return smsLifecycleCallbacks;
    }

    public QPResultCallback getSmsCallback() {
        // The SMS screen started other than by requestSmsToken reports its results to no one.
        return smsCallback != null ? smsCallback : new QPResultCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onFail(String failInfo) {
            }
        };
    }

    /**
     * 用短信验证码的方式请求登录
     */
    public void requestSmsToken(@NonNull QPResultCallback callback) {
        // Stored before the launch so the SMS screen can read it through getSmsCallback. A later
        // call replaces it.
        smsCallback = callback;
        Intent smsIntent = new Intent(appContext, ActivityYunpianSMSVerification.class);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(smsIntent);
    }

    /**
     * 使用{@link #addOneLoginRegisterViewConfig(String, AuthRegisterViewConfig)}自定义授权页UI需要调用该方法生效配置
     */
    public void applyRegisterViewConfig() {
        Object configId = registerViewConfigs.get("KEY_AUTH_REGISTER_VIEW_CONFIG_ID");
        Object config = registerViewConfigs.get("KEY_AUTH_REGISTER_VIEW_CONFIG");
        // Both entries must be present; after cancel, or before any add, this returns without
        // touching the helper.
        if (configId == null || config == null) {
            return;
        }
        OneLoginHelper.with().addOneLoginRegisterViewConfig((String) configId, (AuthRegisterViewConfig) config);
        Logger.info("updateAuthRegisterViewConfig");
    }

    /**
     * 保存自定义授权页配置，调用{@link #applyRegisterViewConfig()}后生效
     *
     * @param configId 自定义授权页配置ID
     * @param config   自定义授权页配置信息
     */
    public void addOneLoginRegisterViewConfig(@NonNull String configId, @NonNull AuthRegisterViewConfig config) {
        // Clearing first means only the most recent pair is kept.
        registerViewConfigs.clear();
        registerViewConfigs.put("KEY_AUTH_REGISTER_VIEW_CONFIG_ID", configId);
        registerViewConfigs.put("KEY_AUTH_REGISTER_VIEW_CONFIG", config);
    }

    public void setWebViewClient(WebViewClient client) {
        if (authService != null) {
            authService.setWebViewClient(client);
        }
    }

    /**
     * The callbacks of the init calls made while the fetch ran; the list is emptied, so an init
     * started from one of them waits for its own fetch.
     */
    public List<QPResultCallback> takeInitWaiting() {
        List<QPResultCallback> waiting = new ArrayList<>(initWaiting);
        initWaiting.clear();
        return waiting;
    }

    public void fetchTokenWithParams(String cid, String code, @NonNull final QPResultCallback callback) {
        // TokenRequestCallback starts TokenRequestTask on a new thread after initialization
        // succeeds, and passes an init failure to the caller unchanged.
        ensureInitialized(new TokenRequestCallback(this, cid, code, callback));
    }

    public void fetchToken(String phone, @NonNull final QPResultCallback callback) {
        ensureInitialized(new QPResultCallback() {
            @Override
            public void onSuccess(final String t) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a new thread because the call returns its result directly. The
                        // device's current time is sent as the timestamp.
                        final ApiResult<JSONObject> result = ApiClient.sendSmsCode(appContext.getPackageName(), captchaId, phone, System.currentTimeMillis());
                        // 时间戳校验失败时，使用服务端返回的时间戳重新请求
                        if (result.getCode() == 400 && result.getData().optInt("code") == 40020) {
                            long serverTime = result.getData().optLong("timestamp");
                            ApiResult<JSONObject> retry = ApiClient.sendSmsCode(appContext.getPackageName(), captchaId, phone, serverTime);

                            // Only one retry is made. Its data, message and code overwrite the
                            // first result, so the post below sees only the retry's outcome.
                            result.setData(retry.getData());
                            result.setMessage(retry.getMessage());
                            result.setCode(retry.getCode());
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only code 200 counts as success. Any other code, including a
                                // failed retry, becomes an error built from that code and message.
                                if (result.getCode() == 200) {
                                    callback.onSuccess(result.getData().toString());
                                } else {
                                    callback.onFail(ResultBuilder.buildErrorWithMessage(result.getCode(), result.getMessage()));
                                }
                            }
                        });
                    }
                }).start();
            }

            @Override
            public void onFail(final String failInfo) {
                callback.onFail(failInfo);
            }
        });
    }
}
