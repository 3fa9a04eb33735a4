/*
 * Shows an About screen with the installed app's version name and three taps: the user service
 * agreement opens from HTML content in WebViewActivity, the privacy policy opens by URL, and the
 * account-cancellation row raises a dialog that leads to UserFeedbackActivity.
 */
package com.mirorix.activity.user

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import app.util.ClickUtils
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.utils.WebViewActivity

class AboutActivity : AbsLoadActivity() {

    companion object {
        /**
         * Starts the screen with no extras, so any Context can open it, because initViews reads
         * nothing from the intent.
         */
        fun start(context: Context) {
            val intent = Intent(context, AboutActivity::class.java)
            context.startActivity(intent)
        }

    }

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_about
    }

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("关于")
        // Flag 0 asks PackageManager only for basic package info, and it reads this app's own
        // package, which is always installed.
        val versionName =
            packageManager.getPackageInfo(packageName, 0).versionName//获取versionName
        findViewById<TextView>(R.id.tv_edition).text=versionName


        val tvUserServer = findViewById<TextView>(R.id.tv_user_server)
        ClickUtils.setSafeClickListener(tvUserServer) {

            WebViewActivity.startWithContent(
                this,
                "用户服务协议",
                WebViewActivity.authorizationHtml

            )

        }
        val privacyPolicy = findViewById<TextView>(R.id.tv_privacy_policy)
        ClickUtils.setSafeClickListener(privacyPolicy) {

            WebViewActivity.startWithUrl(
                this,
                "隐私政策",
                WebViewActivity.protocolUrl

            )


        }
//        点击事件
        val llCancellation = findViewById<LinearLayout>(R.id.ll_cancellation)
        ClickUtils.setSafeClickListener(llCancellation){
            // No account is cancelled here: the positive button only opens the feedback screen,
            // and the negative button's null listener just closes the dialog.
            AlertDialog.Builder(this)
                .setTitle("账号注销")
                .setMessage("如果需要注销账号，请使用问题反馈功能向我们提出反馈，我们会主动联系并帮助您完成后续操作")
                .setPositiveButton("去反馈") { dialog, which ->

                    UserFeedbackActivity.start(this)

                }
                .setNegativeButton("取消", null)
                .create()
                .show()

        }

    }
}
