/*
 * Launch screen that holds startup behind a privacy consent dialog. initViews starts the flow: if
 * the agreement flag is already saved, SDKs are initialised and the user is routed at once;
 * otherwise the dialog is shown. Agreeing saves the flag, initialises SDKs and routes, while
 * disagreeing ends the process. Routing reads the saved token and opens the login screen when it
 * is empty and the main screen otherwise, and it finishes this activity in both cases so Back does
 * not return here.
 */
package com.mirorix

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.TextView

import app.ui.dialog.CustomDialogBuilder
import app.util.PrefKeys
import com.gyf.immersionbar.ImmersionBar
import com.mirorix.activity.login.LoginActivity
import com.mirorix.base.AbsLoadActivity
import com.mirorix.utils.WebViewActivity

/**
 * Splash 页面：
 * 1. 首次启动显示隐私协议弹窗（包含隐私政策与用户协议可点击区域），同意后初始化 SDK。
 * 2. 已同意则直接执行 SDK 初始化后跳转。
 * 3. 根据登录 token 决定进入登录页 / 主页。
 */
class SplashActivity : AbsLoadActivity() {

    override fun getExtraLayoutId(): Int = R.layout.activity_splash

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before any content is added, so it comes before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
    }

    /**
     * Cached so a later showPolicyDialog call shows the same dialog again instead of building a
     * new one.
     */
    private var policyDialog: AlertDialog? = null

    /** 根据当前登录状态跳转主流程。 */
    private fun checkLoginAndNavigate() {
        if (PrefKeys.getToken().isEmpty()){
            LoginActivity.start(this)
            finish()
        } else {
            MainActivity.start(this)
            finish()
        }
    }

    /**
     * 弹出/复用隐私协议对话框：
     * - 点击“不同意”直接退出 App；
     * - 点击“同意”后保存同意标记并调用 [checkLoginAndNavigate]。
     */
    private fun showPolicyDialog() {
        if (policyDialog == null) {
            val privacyDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_personal_policy, null, false)
            val disagreeBtn = privacyDialogView.findViewById<TextView>(R.id.btn_disagree)
            val contentView = privacyDialogView.findViewById<TextView>(R.id.tv_privacy_content)
            val agreeBtn = privacyDialogView.findViewById<TextView>(R.id.btn_agree)

            val ssb = SpannableStringBuilder()
            // The span offsets below are character indices into this exact text, so changing the
            // wording means working them out again.
            ssb.append("为了加强对您个人信息的保护，根据最新法律法规要求，我们更新了隐私政策，请您仔细阅读并确认“隐私权相关政策”和“用户协议”（特别是加粗或下划线标注的内容），我们将严格按照政策内容使用和保护您的个人信息，为您提供更好的服务，感谢您的信任。")

            // One colour span object is set on three ranges, and setting an attached span again
            // moves it rather than copying it, so only 61 to 69 keeps this colour.
            val clickableColor = ForegroundColorSpan(Color.parseColor("#3993FF"))
            ssb.setSpan(clickableColor, 44, 53, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            ssb.setSpan(clickableColor, 55, 60, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            ssb.setSpan(clickableColor, 61, 69, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            // The same move rule applies here, so the underline stays only on 55 to 60.
            val underlineSp = UnderlineSpan()
            ssb.setSpan(underlineSp, 44, 53, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            ssb.setSpan(underlineSp, 55, 60, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            // Opens the privacy policy by URL; super.updateDrawState applies the default link
            // colour and underline, and the colour is then replaced with this blue.
            val clickPolicy: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.startWithUrl(this@SplashActivity, "隐私政策", WebViewActivity.protocolUrl)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3993FF")
                }
            }

            // The service agreement is loaded from HTML content, not from a URL as the policy link
            // is.
            val clickService: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.startWithContent(this@SplashActivity, "用户服务协议", WebViewActivity.authorizationHtml)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#3993FF")
                }
            }

            ssb.setSpan(clickPolicy, 44, 53, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            ssb.setSpan(clickService, 54, 60, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

            contentView.text = ssb
            // LinkMovementMethod passes taps on to the ClickableSpans, and a highlight colour of 0
            // removes the tap background.
            contentView.movementMethod = LinkMovementMethod.getInstance()
            contentView.highlightColor = 0

            disagreeBtn.setOnClickListener(View.OnClickListener {
                // The process exits without saving the flag, so the dialog appears again on the
                // next launch.
                policyDialog!!.dismiss()
                System.exit(0)
            })
            agreeBtn.setOnClickListener(View.OnClickListener {
                policyDialog!!.dismiss()
                // With the flag saved, later launches take the agreed branch in initViews and skip
                // the dialog.
                PrefKeys.saveValue(PrefKeys.splashAgreedKey, true)

                MyApplication.instance.initSdks()

                checkLoginAndNavigate()
            })

            val dialogBuilder = CustomDialogBuilder(this)
            dialogBuilder.addContent(privacyDialogView, true)
            dialogBuilder.setWidthRatio(0.79f)
            // Not cancelable, so Back or a tap outside cannot close the dialog without a choice.
            dialogBuilder.setCancelable(false)
            dialogBuilder.prepare()
            policyDialog = dialogBuilder.show()
        } else {
            policyDialog!!.show()
        }
    }

    /** 隐藏标题栏、配置沉浸式状态栏、检测隐私协议同意状态。*/
    override fun initViews(savedInstanceState: Bundle?) {
        // 隐藏 title 栏
        mBaseBinding.titleView.visibility = View.GONE

        ImmersionBar.with(this)
            .reset()
            .statusBarDarkFont(true)
            .fullScreen(true)
            .init()

        // Same order as the agree button: SDKs are initialised before routing.
        if (PrefKeys.isSplashAgreed) {
            MyApplication.instance.initSdks()
            checkLoginAndNavigate()
        } else {
            showPolicyDialog()
        }
    }
}
