/*
 * Collects a name and ID number, checks them, and forwards them to one of two screens chosen by
 * the boolean "isH5" extra. The web verification screen is started for a result, and this screen
 * closes only when that result comes back as RESULT_OK. The masked-details screen is started
 * directly, and this screen closes straight after.
 */
package com.garvorix.max_library.idverifyFromh5

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import app.util.CustomToast
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import kotlinx.android.synthetic.main.activity_id_input_info.*
import lib.shared.app.navigation.router.ActivityRouter
import lib.shared.app.verify.IdInputInfoPresenter

class IdInputInfoActivity : BaseActivity<IdInputInfoPresenter>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_id_input_info
    }

    /**
     * Request code shared by startForResult below and the check in onActivityResult.
     */
    val requestCode = 1
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (reqCode == requestCode && Activity.RESULT_OK == resultCode) {
            finish()
        }
    }

    override fun initView(savedInstanceState: Bundle?) {
        btn_next.setBackgroundColor(Color.parseColor("#419FFF"))
        text_close.setOnClickListener {
            finish()
        }
        btn_next.setOnClickListener {
            // Checks run in order and stop at the first failure, so a blank field reports
            // emptiness before any format message.
            if (edit_name.text.isNullOrBlank()) {
                CustomToast.showWithIcon(context, "姓名不能为空", Toast.LENGTH_SHORT, -1)
                return@setOnClickListener
            }
            if (edit_idno.text.isNullOrBlank()) {
                CustomToast.showWithIcon(context, "身份证号不能为空", Toast.LENGTH_SHORT, -1)
                return@setOnClickListener
            }
            if (edit_name.text.length < 2) {
                CustomToast.showWithIcon(context, "姓名格式错误", Toast.LENGTH_SHORT, -1)
                return@setOnClickListener
            }
            // Only a lower bound: an 18-character number passes, and longer input is not rejected
            // here.
            if (edit_idno.text.length < 18) {
                CustomToast.showWithIcon(context, "身份证号格式错误", Toast.LENGTH_SHORT, -1)
                return@setOnClickListener
            }
            if (intent.getBooleanExtra("isH5", false)) {
                val router = ActivityRouter.route(IdVerifyWebActivity::class.java)
                router.putExtra("name", edit_name.text.toString())
                router.putExtra("idno", edit_idno.text.toString())
                // IdVerifyWebActivity sets RESULT_OK only once it receives some activity result,
                // so this screen stays open if the user leaves the web page before that happens.
                router.startForResult(context, requestCode)
            } else {
                val router = ActivityRouter.route(IdInputInfoDetialsActivity::class.java)
                router.putExtra("name", edit_name.text.toString())
                router.putExtra("idno", edit_idno.text.toString())
                router.start(context)
                finish()
            }
        }
    }

    override fun createPresenter(): IdInputInfoPresenter {
        return IdInputInfoPresenter()
    }
}
