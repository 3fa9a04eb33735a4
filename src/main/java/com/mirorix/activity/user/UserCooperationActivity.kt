/*
 * Collects a business inquiry, checks that the name, phone and company fields are not empty, and
 * asks for confirmation in a MsgDialog. Only after confirmation does it post all six form fields
 * through ApiService.submitBusinessCooperation, together with the stored device id and token. The
 * click handler in initViews runs the checks and opens the dialog. submit reads the fields again,
 * shows the loading dialog and closes the screen when the server reports success.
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
 * 商务合作
 */
class UserCooperationActivity : AbsLoadActivity() {

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("商务咨询")
        findViewById<Button>(R.id.btn_submit).setOnClickListener {

            // Only the length is checked, so any text of one or more characters passes, even a
            // single space. Email, post and the other notes are optional and are sent as empty
            // strings when blank.
            val nameLen = findViewById<EditText>(R.id.et_xm).text.toString().length
            if (nameLen == 0) {
                ToastUtils.showToast("请输入您的姓名")
                return@setOnClickListener
            }
            val phoneLen = findViewById<EditText>(R.id.et_sjhm).text.toString().length
            if (phoneLen == 0) {
                ToastUtils.showToast("请输入您的手机号码")
                return@setOnClickListener
            }
            val companyNamelen = findViewById<EditText>(R.id.et_qymc).text.toString().length
            if (companyNamelen == 0) {
                ToastUtils.showToast("请输入您的企业名称")
                return@setOnClickListener
            }
            // Nothing is sent yet: the request starts only from the lambda given to setCenter, and
            // the fields are read again at that moment.
            val builder = MsgDialog.Builder(this)
            builder.setTitle("商务咨询")
            builder.setMessage("确定提交商务咨询?")
            builder.setCenter {
                submit()
            }
            builder.show()
        }
    }

    private fun submit() {
        val params = HashMap<String, String>()
        params["name"] = findViewById<EditText>(R.id.et_xm).text.toString()
        params["phoneNumber"] = findViewById<EditText>(R.id.et_sjhm).text.toString()
        params["companyName"] = findViewById<EditText>(R.id.et_qymc).text.toString()
        params["email"] = findViewById<EditText>(R.id.et_dzyx).text.toString()
        params["post"] = findViewById<EditText>(R.id.et_bmyzc).text.toString()
        params["description"] = findViewById<EditText>(R.id.et_other).text.toString()
        // The loading dialog shown here is dismissed in the callback's onStart hook.
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java)
            .submitBusinessCooperation(PrefKeys.getDeviceId(), PrefKeys.getToken(), params)
            .enqueue(object : BaseResponseCallback<String>(this) {
                override fun onStart() {
                    dismissLoading()
                }

                // Only success closes the screen, and no other outcome is overridden here, so the
                // form keeps its input.
                override fun onSuccess(bean: String, message: String?) {
                    ToastUtils.showToast("提交成功")
                    finish()
                }
            })
    }

    override fun getExtraLayoutId(): Int {
        return R.layout.r_user_business_cooperation
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, UserCooperationActivity::class.java))
        }
    }
}
