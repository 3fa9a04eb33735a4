/*
 * Drives a login screen with two ways in: a phone number plus an SMS code, or a one-tap carrier
 * login through QPOneLogin. initViews wires the buttons, and both login paths first require the
 * agreement checkbox. Each path makes Retrofit calls through BaseResponseCallback. On success it
 * stores the token, device id, phone number and agreement flag in PrefKeys, then opens
 * MainActivity. The one-tap path runs as a chain: preGetToken, then requestToken showing the auth
 * page, then a server lookup of the real number by onKeyLoginBean.cid, then a signed login
 * request.
 */
package com.mirorix.activity.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.provider.ConverterProvider
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.ClickUtils
import app.common.util.DeviceUtils
import app.util.Logger
import app.util.Md5Util
import app.util.PrefKeys
import app.util.ToastUtils
import com.alibaba.fastjson.JSON
import com.geetest.onelogin.config.OneLoginThemeConfig
import com.welronia.yp.onelogin.QPOneLogin
import com.welronia.yp.onelogin.callback.AbsQPResultCallback
import com.welronia.yp.onelogin.callback.QPResultCallback
import com.mirorix.MainActivity
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.FinishLogin
import com.mirorix.bean.OnKeyLoginBean
import com.mirorix.utils.WebViewActivity
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.TimeUnit

/**
 * Screen that owns both login flows; its content comes from getExtraLayoutId and is set up in
 * initViews, both called from AbsLoadActivity.
 */
class LoginActivity : AbsLoadActivity() {
    // 一键登录实体
    var onKeyLoginBean: OnKeyLoginBean? = null

    // 是否可以进行一键登录，默认可以，预取号首次失败后关闭
    var mobileDataEnabled = true

    /**
     * Closes this screen whenever a FinishLogin event is delivered to it through EventBus.
     */
    @Subscribe
    fun finshThis(finishLogin: FinishLogin) {
        finish()
    }

    /**
     * Closes the one-login auth page if it is still up, so it does not outlive this screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        QPOneLogin.getInstance().dismissAuthActivity()
    }

    // 是否可以进行移动数据网络访问
    fun isMobileDataEnabled(): Boolean {
        // Only quickLogin's failure handler reads this, to tell a first pre-fetch failure from a
        // later one.
        return mobileDataEnabled
    }

    // 手机登录
    private var phoneNumber = ""
    /**
     * Filled from the input fields by the click handlers in initViews, which check them before any
     * request reads them.
     */
    private var verifyCode = ""

    /**
     * Sends the typed phone number and code plus this device's id; only a success response stores
     * the session and leaves the screen.
     */
    private fun loginWithPhoneAndCode() {
        showLoadingDialog()
        RetrofitFactory.getRetrofit(ConverterProvider.get()).create(ApiService::class.java)
                .loginByVerifyCode(phoneNumber, verifyCode, DeviceUtils.getDeviceId(this))
                .enqueue(object : BaseResponseCallback<String>(this) {
                    // The body t is taken as the session token; all four values are saved before
                    // MainActivity starts so it finds them there.
                    override fun onSuccess(t: String?, desc: String) {
                        ToastUtils.showToast("登录成功")
                        // 插入token
                        PrefKeys.saveValue(PrefKeys.tokenKey, t!!)
                        // 插入设备Id
                        PrefKeys.saveValue(PrefKeys.deviceIdKey, DeviceUtils.getDeviceId(baseContext))
                        // 插入用户手机号码
                        PrefKeys.saveValue(PrefKeys.userPhoneKey, phoneNumber)
                        // 插入是否同意隐私协议
                        PrefKeys.saveValue(PrefKeys.agreeClauseKey, cb_agree.isChecked)
                        // 跳转到主界面
                        val intent = Intent(baseContext, MainActivity::class.java)
                        startActivity(intent)
                        finish()
                    }

                    // Hides the loading dialog opened above when BaseResponseCallback calls
                    // onStart.
                    override fun onStart() {
                        dismissLoading()
                    }
                })
    }


    // 一键登录预取号
    private fun quickLogin() {
        showLoadingDialog()
        // Pre-fetches the carrier number; only its success hands on to oneClickLogin, so the auth
        // page never opens after a failure.
        QPOneLogin.getInstance().preGetToken(object : QPResultCallback {
            // The first failure only clears mobileDataEnabled and shows nothing; every later
            // failure finds it false and shows the toast, since no code here sets it back to true.
            override fun onFail(description: String) {
                dismissLoading()
                if (isMobileDataEnabled()) {
                    //保存网络状态
                    mobileDataEnabled = false
                } else {
                    // 不可继续访问移动数据网络
                    ToastUtils.showToast("请打开移动数据")
                }
            }

            override fun onSuccess(result: String) {
                dismissLoading()
                // Keeps the parsed result because loginWithRealPhone later reads its cid.
                onKeyLoginBean = JSON.parseObject(result, OnKeyLoginBean::class.java)
                oneClickLogin()
            }
        })
    }

    // 一键登录
    private fun oneClickLogin() {
        // Theme for the auth page: the launcher icon as the logo at 71 by 71 and a 25 by 25
        // privacy checkbox.
        val configBuilder = OneLoginThemeConfig.Builder()
                .setLogoImgView("ic_launcher", 71, 71, false, 125, 0, 0)
                .setPrivacyCheckBox("", "", false, 25, 25)

        // Opens the auth page; the token passed to onSuccess is only logged, because
        // loginWithRealPhone works from the pre-fetch cid instead.
        QPOneLogin.getInstance().requestToken(configBuilder.build(), object : AbsQPResultCallback() {
            // Continues to loginWithRealPhone, the only one of these callbacks that does more than
            // log.
            override fun onSuccess(token: String) {
                //执行成功，token为取号凭证
                Logger.debug("取号码", "成功了")
                loginWithRealPhone()
            }

            // Failure is only logged, so the user stays on this screen with no message.
            override fun onFail(error: String) {
                //执行失败，error为错误描述
                Logger.debug("取号码", "失败了" + error)
            }
            
            override fun onLoginButtonClick() {
                //登录按钮点击回调
                Logger.debug("取号码", "登录按钮点击回调")
            }
            
            override fun onAuthWebActivityCreate(activity: Activity) {
                //隐私条款页面拉起回调
                Logger.debug("取号码", "隐私条款页面拉起回调")
            }
            
            
            override fun onAuthActivityCreate(activity: Activity) {
                //授权页面拉起回调
                Logger.debug("取号码", "授权页面拉起回调")
            }
            
            
            override fun onPrivacyClick(name: String, url: String) {
                //隐私条款点击回调
                Logger.debug("取号码", "隐私条款点击回调")
            }
            
            override fun onPrivacyCheckBoxClick(isChecked: Boolean) {
                //CheckBox点击回调
                Logger.debug("取号码", "CheckBox点击回调" + isChecked)
            }
            
        })
    }


    // 真实手机号码获取
    private fun loginWithRealPhone() {
        showLoadingDialog()
        // Asks the server for the real number behind the pre-fetch cid; if onKeyLoginBean is null,
        // a null cid is sent.
        val phoneService = RetrofitFactory.getRetrofit(ConverterProvider.get()).create(ApiService::class.java)
        phoneService.getPhoneNumber(onKeyLoginBean?.cid)
                .enqueue(object : BaseResponseCallback<String?>(this) {
                    override fun onSuccess(t: String?, desc: String) {
                        Logger.debug("真实手机号码", t)
                        val realPhoneNumber = t
                        // 获取md5 sign
                        val timeStamp = System.currentTimeMillis()
                        // The sign is the MD5 of the timestamp, then the number, then a constant
                        // suffix. For example, timestamp 1234 and number 13800000000 hash
                        // "123413800000000" followed by that suffix.
                        val sign = Md5Util.md5(timeStamp.toString() + realPhoneNumber + "YOUR_SIGN_SECRET")
                        val deviceId = DeviceUtils.getDeviceId(baseContext)
                        // 发送登录请求
                        val map = HashMap<String, String>()
                        // With a null number the map carries only sign and timeStamp, and no
                        // userName.
                        if (realPhoneNumber != null) {
                            map["userName"] = realPhoneNumber
                        }
                        map["sign"] = sign
                        // Sends the same timeStamp value that went into the sign, so the receiver
                        // can rebuild the hash.
                        map["timeStamp"] = timeStamp.toString()
                        // Opens a second loading dialog for the nested login request; its own
                        // onStart hides it.
                        showLoadingDialog()
                        RetrofitFactory.getRetrofit(ConverterProvider.get()).create(ApiService::class.java)
                                .loginInApp(deviceId, map)
                                .enqueue(object : BaseResponseCallback<String>(this@LoginActivity) {
                                    // Stores the same four values as the code login, with the
                                    // device id captured before the request.
                                    override fun onSuccess(t: String?, desc: String) {
                                        Logger.debug("一键登录成功", "")
                                        // 插入token
                                        PrefKeys.saveValue(PrefKeys.tokenKey, t!!)
                                        // 插入设备Id
                                        PrefKeys.saveValue(PrefKeys.deviceIdKey, deviceId)
                                        // 插入用户手机号码
                                        PrefKeys.saveValue(PrefKeys.userPhoneKey, realPhoneNumber!!)
                                        // 插入是否同意隐私协议
                                        PrefKeys.saveValue(PrefKeys.agreeClauseKey, cb_agree.isChecked)
                                        // 跳转到主界面
                                        val intent = Intent(baseContext, MainActivity::class.java)
                                        // Starts MainActivity without calling finish here, so
                                        // leaving this screen rests on a FinishLogin event.
                                        startActivity(intent)
                                    }

                                    override fun onStart() {
                                        dismissLoading()
                                    }
                                })
                    }

                    override fun onStart() {
                        dismissLoading()
                    }
                })
    }

    // 开始倒计秒
    private fun startCountdown() {
        // interval with a zero first delay emits 0 to 59 and take stops after 60 ticks. map turns
        // them into 60 down to 1, so the label reads "60秒后重新发送" first and "1秒后重新发送" last, one
        // second apart.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(60)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { aLong -> 60 - aLong }
                .doOnSubscribe { findViewById<TextView>(R.id.tv_code).setEnabled(false) }
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    // Runs on the main thread because of observeOn, so touching the view here is
                    // allowed.
                    override fun onNext(aLong: Long) {
                        findViewById<TextView>(R.id.tv_code).setText("$aLong" + "秒后重新发送")
                    }

                    override fun onError(e: Throwable) {

                    }

                    // Called after the 60th tick; it restores the label text and lets the button
                    // be tapped again.
                    override fun onComplete() {
                        findViewById<TextView>(R.id.tv_code).setText("获取验证码")
                        findViewById<TextView>(R.id.tv_code).setEnabled(true)
                    }
                })
    }

    // 发送验证码
    private fun sendVerifyCode() {
        // Requests an SMS code for phoneNumber, which the tv_code click handler has already set
        // and checked.
        showLoadingDialog()
        val userVerifyService = RetrofitFactory.getRetrofit(ConverterProvider.get()).create(ApiService::class.java)
        userVerifyService.getVerifyCode(phoneNumber, DeviceUtils.getDeviceId(this))
                .enqueue(object : BaseResponseCallback<String>(this) {
                    override fun onSuccess(t: String?, desc: String) {
                        // The countdown starts only when the send succeeds, so a failed send
                        // leaves the button enabled.
                        startCountdown()
                        ToastUtils.showToast("发送成功")

                    }

                    override fun onStart() {
                        dismissLoading()
                    }
                })
    }

    /**
     * Hides the base title bar, restores the checkbox from the saved agreement flag, and attaches
     * a handler to every button.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        mBaseBinding.titleView.visibility = View.GONE
        // 判断是否同意隐私协议
        cb_agree.isChecked = PrefKeys.isClauseAgreed
        // 一键登录
        findViewById<TextView>(R.id.tv_quick_login).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // One-tap login is blocked until the agreement box is ticked.
                if (!cb_agree.isChecked) {
                    ToastUtils.showToast("请仔细阅读《用户服务协议》《隐私政策》并勾选同意")
                    return
                }
                quickLogin()

            }
        })

        // 获取验证码
        ClickUtils.setSafeClickListenerWithInterval(findViewById<TextView>(R.id.tv_code)) {
            // The only check is length: any 11-character text passes, and input of any other
            // length, empty included, is refused.
            phoneNumber = findViewById<EditText>(R.id.edt_username).text.toString()
            // 检查手机号码
            if (phoneNumber.length != 11) {
                ToastUtils.showToast("手机号码格式错误")
                return@setSafeClickListenerWithInterval
            }
            sendVerifyCode()
        }

        // 登录
        ClickUtils.setSafeClickListenerWithInterval(findViewById<Button>(R.id.tv_login), 1500) {
            // Unlike the code button, this listener passes an explicit 1500 interval to
            // ClickUtils, which limits repeated taps. Its checks run in order: agreement, then
            // phone length, then a non-empty code.
            phoneNumber = findViewById<EditText>(R.id.edt_username).text.toString()
            verifyCode = findViewById<EditText>(R.id.edt_password).text.toString()
            if (!cb_agree.isChecked) {
                ToastUtils.showToast("请仔细阅读《用户服务协议》《隐私政策》并勾选同意")
                return@setSafeClickListenerWithInterval
            }
            // 检查手机号码
            if (phoneNumber.length != 11) {
                ToastUtils.showToast("手机号码格式错误")
                return@setSafeClickListenerWithInterval
            }
            // 检查验证码
            if (verifyCode.isNullOrEmpty()) {
                ToastUtils.showToast("验证码为空")
                return@setSafeClickListenerWithInterval
            }
            loginWithPhoneAndCode()
        }

        // 用户服务协议
        findViewById<TextView>(R.id.tv_server).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Opens the service agreement from built-in HTML, while the privacy policy below
                // loads from a URL.
                WebViewActivity.startWithContent(this@LoginActivity, "用户服务协议", WebViewActivity.authorizationHtml)
            }
        })

        // 隐私政策
        findViewById<TextView>(R.id.tv_privacy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                WebViewActivity.startWithUrl(this@LoginActivity, "隐私政策", WebViewActivity.protocolUrl)
            }
        })


    }

    companion object {
        /**
         * Entry point for other screens to open login from any Context.
         */
        fun start(context: Context) {
            val starter = Intent(context, LoginActivity::class.java)
            context.startActivity(starter)
        }
    }

    /**
     * Supplies this screen's own layout to AbsLoadActivity, and the synthetic cb_agree view comes
     * from it.
     */
    override fun getExtraLayoutId(): Int {
        return R.layout.activity_login
    }
}
