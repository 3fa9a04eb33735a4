/*
 * Collects a business contact form and passes it to the BusinessConnectPresenter made by
 * createPresenter. The confirm button checks name, mobile and company in that order and stops at
 * the first blank one with a toast. Mail, job and need may be left blank. Only when all three
 * required fields are filled does it read all six fields as strings and call submit on the
 * presenter p. onSubmitSuccess shows a success toast and closes the screen.
 */
package com.garvorix.max_library.businessconnect

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import lib.sdk.core.business.BusinessConnectPresenter

import app.util.ToastUtils

import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity

class BusinessConnectActivity : BaseActivity<BusinessConnectPresenter>() {
    override fun getLayoutId(): Int = R.layout.activity_business_connect

    override fun initView(savedInstanceState: Bundle?) {
        // The close text only finishes the activity; nothing entered in the form is kept or
        // submitted.
        findViewById<TextView>(R.id.text_close).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
        //为按钮设置背景
        findViewById<Button>(R.id.btn_ensure).setBackgroundColor(Color.parseColor("#419FFF"))
        // Each check uses isBlank, so a field holding only spaces counts as empty. For example, a
        // name of "   " shows the name toast and nothing is submitted.
        findViewById<Button>(R.id.btn_ensure).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                if (findViewById<EditText>(R.id.edit_name).getText() == null || findViewById<EditText>(R.id.edit_name).getText()
                        .isBlank()) {
                    ToastUtils.showToast(
                        "姓名不能为空"
                    )
                } else if (findViewById<EditText>(R.id.edit_mobile).getText() == null || findViewById<EditText>(R.id.edit_mobile)
                        .getText().isBlank()
                ) {
                    ToastUtils.showToast(
                        "手机号不能为空"
                    )
                } else if (findViewById<EditText>(R.id.edit_company).getText() == null || findViewById<EditText>(R.id.edit_company)
                        .getText().isBlank()
                ) {
                    ToastUtils.showToast(
                        "公司名称不能为空"
                    )
                } else {
                    // If the presenter p is null, submit is skipped and the user sees no toast or
                    // other feedback.
                    if (p != null) {
                        p?.submit(
                            findViewById<EditText>(R.id.edit_name).getText().toString(),
                            findViewById<EditText>(R.id.edit_mobile).getText().toString(),
                            findViewById<EditText>(R.id.edit_company).getText().toString(),
                            findViewById<EditText>(R.id.edit_mail).getText().toString(),
                            findViewById<EditText>(R.id.edit_job).getText().toString(),
                            findViewById<EditText>(R.id.edit_need).getText().toString()
                        )
                    }
                }
            }
        })
    }
    override fun createPresenter(): BusinessConnectPresenter {
        return BusinessConnectPresenter()
    }
    /**
     * Shows the success toast and then closes the form, so the entered values are gone after a
     * successful submit.
     */
    fun onSubmitSuccess(){
        ToastUtils.showToast("提交成功")
        finish()
    }
}
