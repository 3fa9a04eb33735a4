/*
 * Collects invoice details for the order ids and total passed in, and submits them to the server
 * as an invoice request. Optional company extras are held in otherBean. That bean goes to
 * InvoiceOtherActivity for editing under request code 200 and is replaced when that screen returns
 * result code 400. submitInvoice validates the form and builds a string map from the views and
 * otherBean. It then enqueues the call, and on success it posts an EventBus event and closes.
 */
package com.mirorix.activity.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.Logger
import app.util.OrderKeys
import app.util.PrefKeys
import app.util.ToastUtils
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.InvoiceOtherBean
import org.greenrobot.eventbus.EventBus

class InvoiceIssueActivity : AbsLoadActivity() {
    override fun getExtraLayoutId(): Int = R.layout.activity_invoice_issue

    /**
     * Stays null until InvoiceOtherActivity returns data, and while it is null submitInvoice skips
     * every optional field.
     */
    var otherBean: InvoiceOtherBean? = null

    /**
     * Both values are copied from the launch intent in initViews and sent unchanged as the "ids"
     * and "total" request fields.
     */
    var ids: String = ""
    var totalMoney: String = ""

    override fun initViews(savedInstanceState: Bundle?) {


        // start() always supplies both extras, and the "totleMoney" key spelling must match the
        // one start() uses.
        totalMoney = intent.getStringExtra("totleMoney")!!
        ids = intent.getStringExtra("ids")!!
        binding.titleLayout.setMidTitle("开具发票")
        findViewById<TextView>(R.id.tv_totle_money).text = totalMoney


        var ll_other = findViewById<LinearLayout>(R.id.ll_other)
        ll_other.setOnClickListener {
            var intent = Intent(this, InvoiceOtherActivity::class.java)
            // Passing the current bean lets the other screen prefill its fields; on the first
            // visit it is null.
            intent.putExtra("data", otherBean)
            startActivityForResult(intent, 200)
        }
        var rb_compony = findViewById<RadioButton>(R.id.rb_compony)
        // The visibility of the company-number row also records the company/personal choice, and
        // submitInvoice reads it to decide whether the tax number is required and sent.
        rb_compony.setOnClickListener {
            var ll_companyNo = findViewById<LinearLayout>(R.id.ll_companyNo)
            ll_companyNo.visibility = View.VISIBLE
        }
        var rb_personal = findViewById<RadioButton>(R.id.rb_personal)
        rb_personal.setOnClickListener {
            var ll_companyNo = findViewById<LinearLayout>(R.id.ll_companyNo)
            ll_companyNo.visibility = View.GONE
        }

        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            submitInvoice()

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Logger.debug("回调", "$data")
        // 400 is the code InvoiceOtherActivity sets on submit; leaving that screen by back returns
        // RESULT_CANCELED and keeps otherBean as it was.
        if (requestCode == 200 && resultCode == 400) {
            otherBean = data?.getSerializableExtra("other") as InvoiceOtherBean
            findViewById<TextView>(R.id.tv_other).text = otherBean?.companyOtherText!!

        }
    }

    fun submitInvoice() {

        if(findViewById<EditText>(R.id.et_companyName).text.toString().isEmpty()){
            ToastUtils.showToast("请填写公司名称")
            return
        }
        // Checks run in this order and stop at the first failure: company name, tax number only
        // while its row is visible, email present, then email format.
        if(findViewById<LinearLayout>(R.id.ll_companyNo).visibility== View.VISIBLE &&
            findViewById<EditText>(R.id.et_companyNo).text.toString().isEmpty()){
            ToastUtils.showToast("请填写公司税号")
            return

        }
        if(findViewById<EditText>(R.id.et_email).text.toString().isEmpty()){
            ToastUtils.showToast("请填写邮箱")
            return
        }
        if (!OrderKeys.isValidEmail(findViewById<EditText>(R.id.et_email).text.toString())){
            ToastUtils.showToast("请填写正确的邮箱")
            return
        }
        var requestParam = HashMap<String, String>()
        requestParam.put("ids", ids)
        // For example, with the personal radio checked and the number row hidden, the map gets the
        // personal type label and no "companyNo" key.
        if (findViewById<RadioButton>(R.id.rb_compony).isChecked) {
            requestParam.put("type", "企业单位")
        } else {
            requestParam.put("type", "个人/非企业单位")

        }
        requestParam.put("total", totalMoney)
        requestParam.put("companyName", findViewById<EditText>(R.id.et_companyName).text.toString())

        if (findViewById<LinearLayout>(R.id.ll_companyNo).visibility == View.VISIBLE) {
            requestParam.put(
                "companyNo", findViewById<EditText>(R.id.et_companyNo).text.toString()
            )
        }
        requestParam.put("email", findViewById<EditText>(R.id.et_email).text.toString())
        // Bean fields go to differently named keys: companyPhone to "companyNumber",
        // companyBankName to "companyBank", companyBankNumber to "companyBankAccount" and
        // companyOtherText to "remark". Empty strings are left out.
        if (!otherBean?.companyAddress.isNullOrEmpty()) {
            requestParam.put("companyAddress", otherBean?.companyAddress!!)
        }
        if (!otherBean?.companyPhone.isNullOrEmpty()) {
            requestParam.put("companyNumber", otherBean?.companyPhone!!)
        }

        if (!otherBean?.companyBankName.isNullOrEmpty()) {
            requestParam.put("companyBank", otherBean?.companyBankName!!)
        }
        if (!otherBean?.companyBankNumber.isNullOrEmpty()) {
            requestParam.put("companyBankAccount", otherBean?.companyBankNumber!!)
        }
        if (!otherBean?.companyOtherText.isNullOrEmpty()) {
            requestParam.put("remark", otherBean?.companyOtherText!!)
        }
        showLoadingDialog()
        val api = RetrofitFactory.createService(ApiService::class.java)
        api.submitInvoiceOrder(
            PrefKeys.getDeviceId(), PrefKeys.getToken(), requestParam
        )
            .enqueue(object : BaseResponseCallback<String>(this) {
                // Posts the key as an event for any subscriber registered for it, then finish()
                // returns to the screen that launched this one.
                override fun onSuccess(data: String, message: String) {
                    EventBus.getDefault()
                        .post(OrderKeys.invoiceListDataKey)
                    ToastUtils.showToast("成功")
                    finish()

                }

                override fun onStart() {
                    dismissLoading()
                }

            })
    }


    companion object {
        fun start(context: Context, totleMoney: String, ids: String) {
            val intent = Intent(context, InvoiceIssueActivity::class.java)
            intent.putExtra("totleMoney", totleMoney)
            intent.putExtra("ids", ids)
            context.startActivity(intent)
        }

    }
}
