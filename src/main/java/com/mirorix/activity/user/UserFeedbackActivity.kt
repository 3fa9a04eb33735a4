/*
 * Collects a problem report made of name, email and description, and requires only the name. After
 * confirmation in a MsgDialog, it posts the three fields through ApiService.submitUserFeedback
 * with the stored device id and token. The click handler validates the input and asks for
 * confirmation. submit then re-reads the fields and sends them, and a successful response closes
 * the screen.
 */
package com.mirorix.activity.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.PrefKeys
import app.util.ToastUtils
import app.ui.dialog.MsgDialog
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import java.util.HashMap

/**
 * 问题反馈
 */
class UserFeedbackActivity : AbsLoadActivity() {

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("问题反馈")
        // Only the icon is set on the right of the title bar; this class attaches no click
        // handling to it.
        binding.titleLayout.setRightImg(R.drawable.ic_kefu)
        findViewById<Button>(R.id.btn_submit).setOnClickListener {

            //验证数据
            val nameLen = findViewById<EditText>(R.id.et_name).text.toString().length
            // Empty means zero characters. Email and description may be left blank and are then
            // sent as empty strings.
            if (nameLen == 0) {
                ToastUtils.showToast("请输入姓名")
                return@setOnClickListener
            }
            val builder = MsgDialog.Builder(this)
            builder.setTitle("问题反馈")
            builder.setMessage("确定提交问题?")
            builder.setCenter {
                submit()
            }
            builder.show()
        }
    }

    private fun submit() {
        val params = HashMap<String, String>()
        params["name"] = findViewById<EditText>(R.id.et_name).text.toString()
        params["email"] = findViewById<EditText>(R.id.et_email).text.toString()
        params["description"] = findViewById<EditText>(R.id.et_problem).text.toString()
        showLoadingDialog()
        val call = RetrofitFactory.createService(ApiService::class.java)
            .submitUserFeedback(PrefKeys.getDeviceId(), PrefKeys.getToken(), params)
        // dismissLoading in onStart pairs with showLoadingDialog above. Success shows a toast and
        // calls finish.
        call.enqueue(object : BaseResponseCallback<String>(this) {
            override fun onStart() {
                dismissLoading()
            }

            override fun onSuccess(bean: String, message: String?) {
                ToastUtils.showToast("提交成功")
                finish()
            }
        })
    }

    override fun getExtraLayoutId(): Int {
        return R.layout.r_user_feedback
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, UserFeedbackActivity::class.java))
        }
    }
}
