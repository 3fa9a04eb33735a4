/*
 * Edits the optional invoice extras for InvoiceIssueActivity. It prefills five fields from the
 * bean passed as "data". On submit it returns a new InvoiceOtherBean under "other" with result
 * code 400, the code the caller checks.
 */
package com.mirorix.activity.user

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import app.util.ToastUtils
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.InvoiceOtherBean

class InvoiceOtherActivity  : AbsLoadActivity() {
    override fun getExtraLayoutId(): Int = R.layout.activity_invoice_other
    var otherBean:InvoiceOtherBean ?=null

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("更多内容")
        // The extra is null on a first visit, and setText(null) then leaves each field blank.
        otherBean=intent.getSerializableExtra("data") as InvoiceOtherBean?

        findViewById<EditText>(R.id.et_companyAddress).setText(otherBean?.companyAddress)
        findViewById<EditText>(R.id.et_companyPhone).setText(otherBean?.companyPhone)
        findViewById<EditText>(R.id.et_companyBankName).setText(otherBean?.companyBankName)
        findViewById<EditText>(R.id.et_companyBankNumber).setText(otherBean?.companyBankNumber)
        findViewById<EditText>(R.id.et_other).setText(otherBean?.companyOtherText)

        findViewById<Button>(R.id.btn_submit).setOnClickListener {

            var companyAddress=findViewById<EditText>(R.id.et_companyAddress)
            var companyPhone=findViewById<EditText>(R.id.et_companyPhone)
            var companyBankName=findViewById<EditText>(R.id.et_companyBankName)
            var companyBankNumber=findViewById<EditText>(R.id.et_companyBankNumber)
            var other=findViewById<EditText>(R.id.et_other)
            // Submitting is refused only when all five fields are empty. If any one has text, all
            // five are copied, so blank ones arrive as empty strings that the caller skips.
            if(companyAddress.text.toString().isEmpty() &&
                companyPhone.text.toString().isEmpty()&&
                companyBankName.text.toString().isEmpty()&&
                companyBankNumber.text.toString().isEmpty()&&
                other.text.toString().isEmpty()){
                ToastUtils.showToast("暂无可提交内容")
                return@setOnClickListener
            }
            // A fresh bean is built rather than editing the received one, so the caller's copy
            // changes only when it takes this result as its new otherBean.
            var otherBean=InvoiceOtherBean()
            var intent=Intent()
            otherBean.setCompanyAddress(findViewById<EditText>(R.id.et_companyAddress).text.toString())
            otherBean.setCompanyPhone(findViewById<EditText>(R.id.et_companyPhone).text.toString())
            otherBean.setCompanyBankName(findViewById<EditText>(R.id.et_companyBankName).text.toString())
            otherBean.setCompanyBankNumber(findViewById<EditText>(R.id.et_companyBankNumber).text.toString())
            otherBean.setCompanyOtherText(findViewById<EditText>(R.id.et_other).text.toString())

            intent.putExtra("other",otherBean)
            setResult(400,intent)
            finish()

        }

    }

}
