/*
 * Asks for an email address and sends an export request carrying the type and ids received in the
 * starting intent. The address is checked before anything is sent. On success, a dialog confirms
 * the send, and pressing its button posts AllFinishEvent(true) on the default EventBus.
 */
package com.mirorix.activity.home.export

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.OrderKeys
import app.util.ToastUtils
import app.ui.dialog.MsgDialog
import app.util.setSafeClickListener

import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.AllFinishEvent

import org.greenrobot.eventbus.EventBus

import java.util.HashMap

class ExportEmailActivity : AbsLoadActivity() {
    companion object {
        fun start(context: Context,type:String, ids: String) {
            val intent = Intent(context, ExportEmailActivity::class.java)
            intent.putExtra("ids", ids)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }

    private var ids = ""
    private var type = ""

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleBar.setMidTitle("导出到邮箱")
        // If an extra is missing, getStringExtra gives null and toString turns it into the text
        // "null".
        ids = intent.getStringExtra("ids").toString()
        type = intent.getStringExtra("type").toString()
        findViewById<Button>(R.id.btn_send_email).setSafeClickListener {
            val email = findViewById<EditText>(R.id.et_email).text.toString()
            // An address that fails OrderKeys.isValidEmail only shows a toast, and no request is
            // made.
            if (!OrderKeys.isValidEmail(email)) {
                ToastUtils.showToast("请填写正确的邮箱")
            } else {
                submitEmail()
            }
        }
    }

    private fun submitEmail() {
        val params = HashMap<String, String>()
        params["type"] = type
        params["ids"] = ids
        // The address is read from the field again at send time, so it is the text as it stands
        // when the button was pressed.
        params["email"] = findViewById<EditText>(R.id.et_email).text.toString()
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java).sendExportToEmail(params)
            .enqueue(object : BaseResponseCallback<String>(this) {
            override fun onStart() {
                // The loading dialog shown before the request is closed in onStart.
                dismissLoading()
            }

            override fun onSuccess(data: String?, msg: String?) {
                val event = AllFinishEvent(true)
                val builder = MsgDialog.Builder(this@ExportEmailActivity)
                builder.setTitle("发送成功")
                builder.setMessage("已发送到指定邮箱")
                // The event is posted only when the user confirms the dialog, not when the request
                // succeeds.
                builder.setYes("确定") { EventBus.getDefault().post(event) }
                builder.show()
            }
        })
    }

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_export_email
    }
}
