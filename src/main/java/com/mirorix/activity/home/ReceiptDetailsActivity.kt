/*
 * Shows the details of one invoice record identified by the id extra, and lets the user verify it
 * and send written feedback about it. initViews wires the buttons and then calls loadDetail, whose
 * response fills detailBean, builds the field rows in ll_content and starts checkDuplicate with
 * the invoice number. The verify button only acts after that response, since it reads detailBean,
 * and loadVerifyState then updates both detailBean and the status labels. For feedback, tv_doubt
 * must first reveal the input; submitDoubt then sends the text and closes the screen on success.
 */
package com.mirorix.activity.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.InvoiceRowBuilder
import app.util.Logger
import app.util.PrefKeys
import app.util.TicketCodeText
import app.util.ToastUtils
import app.ui.dialog.MsgDialog
import app.util.setSafeClickListener
import app.builder.ChainBuilder
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.InvoiceStateBean
import com.mirorix.bean.ReceiptDetialsBean
import kotlinx.android.synthetic.main.activity_receipt_details.*

class ReceiptDetailsActivity : AbsLoadActivity() {

    private var receiptId = ""
    var detailBean: ReceiptDetialsBean? = null

    companion object {
        /**
         * Entry point for callers; the id put here is what initViews reads back into receiptId.
         */
        fun start(context: Context, id: String) {
            val intent = Intent(context, ReceiptDetailsActivity::class.java)
            intent.putExtra("id", id)
            context.startActivity(intent)
        }
    }

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("发票详情")
        // A missing extra yields the text "null" here rather than an empty string, because
        // toString is called on a nullable value.
        receiptId = intent.getStringExtra("id").toString()
        tv_verification.setSafeClickListener {
            // Taps do nothing until loadDetail has stored a bean, and do nothing for records whose
            // isCanVerify is false. Otherwise a confirmation dialog leads to loadVerifyState.
            detailBean?.apply {
                if (!isCanVerify) {
                    return@setSafeClickListener
                }
                val dialogBuilder: MsgDialog.Builder = MsgDialog.Builder(this@ReceiptDetailsActivity)
                dialogBuilder.setTitle("核验发票")
                dialogBuilder.setMessage("确定核验该发票")
                dialogBuilder.setCenter {
                    loadVerifyState()
                }
                dialogBuilder.setCancel("取消") { }
                dialogBuilder.show()
            }
        }
        btn_submit.setOnClickListener {
            var doubtString = et_doubt.getText().toString()
            // Whitespace-only input is rejected with a toast, but submitDoubt later sends the
            // untrimmed text, read from the field again.
            if (doubtString.trim().isEmpty()) {
                ToastUtils.showToast("请输入需要反馈的内容")
            } else {
                val dialogBuilder: MsgDialog.Builder = MsgDialog.Builder(this@ReceiptDetailsActivity)
                dialogBuilder.setCancelable(true)
                dialogBuilder.setTitle("问题反馈")
                dialogBuilder.setMessage("确定提交问题?")
                dialogBuilder.setCenter {
                    submitDoubt()
                }
                dialogBuilder.setCancel {
                }
                dialogBuilder.show()
            }
        }
        tv_doubt.setOnClickListener {
            //提交反馈
            tv_doubt.visibility = View.GONE
            ll_doubt.visibility = View.VISIBLE
            btn_submit.visibility = View.VISIBLE
            // Only ChainBuilder children of ll_content have their value text set to black; other
            // children are left as they are.
            for (index in 0 until ll_content.childCount) {
                val childAt = ll_content.getChildAt(index)
                if (childAt is ChainBuilder) {
                    childAt.setValueColor(resources.getColor(R.color.txt_black))
                }
            }
        }
        loadDetail()
    }

    private fun loadDetail() {
        showLoadingDialog()
        val service = RetrofitFactory.createService(ApiService::class.java)
        service.getActionRecordDetails(PrefKeys.getDeviceId(), PrefKeys.getToken(), receiptId)
            .enqueue(object : BaseResponseCallback<ReceiptDetialsBean?>(this@ReceiptDetailsActivity) {
                override fun onSuccess(data: ReceiptDetialsBean?, hintMsg: String?) {
                    detailBean = data
                    // The section is hidden only when isCanVerify is explicitly false; a null bean
                    // leaves it visible.
                    if (detailBean?.isCanVerify == false) {
                        ll_verification.visibility = View.GONE
                    } else {
                        ll_verification.visibility = View.VISIBLE
                    }
                    //判断是否重复
                    checkDuplicate(data?.no)
                    val invoiceTypeName: String? = InvoiceRowBuilder.getInvoiceTypeName(data?.type)
                    binding.titleLayout.setMidTitle(invoiceTypeName)
                    // Field rows come from the record's type and OCR result and are added to
                    // ll_content, which the feedback button later walks through.
                    InvoiceRowBuilder.addEditableRows(
                        ll_content,
                        data!!.type,
                        data.ocrResult
                    )
                    // An empty or missing verifyResult keeps the label's existing text; otherwise
                    // the label shows the message TicketCodeText maps it to.
                    if (!data.verifyResult.isNullOrEmpty()) {
                        tv_verification.text = TicketCodeText.getCheckMessage(data.verifyResult)
                    }
                    val ticketColor = TicketCodeText.getTicketColor(data.invStatus)
                    // The status row is revealed only when TicketCodeText gives a non-empty label
                    // for invStatus, and nothing on this screen hides it again.
                    if (!TextUtils.isEmpty(ticketColor)) {
                        ll_verification_state.visibility = View.VISIBLE
                        tv_verification_state.text = ticketColor
                    }
                }

                override fun onStart() {
                    dismissLoading()
                }
            })
    }

    /**问题反馈*/
    private fun submitDoubt() {
        showLoadingDialog()
        // The text is read again at send time rather than passed in from the click handler.
        val doubtString: String = et_doubt.getText().toString()
        val service = RetrofitFactory.createService(ApiService::class.java)
        service.submitActionRecordFeedback(PrefKeys.getDeviceId(), PrefKeys.getToken(), receiptId, doubtString)
            .enqueue(object : BaseResponseCallback<String?>(this@ReceiptDetailsActivity) {
                override fun onStart() {
                    dismissLoading()
                }

                override fun onSuccess(data: String?, msg: String?) {
                    ToastUtils.showToast("提交成功")
                    // After a successful send the screen closes.
                    finish()
                }
            })
    }

    /**核验*/
    private fun loadVerifyState() {
        showLoadingDialog()
        val service = RetrofitFactory.createService(ApiService::class.java)
        service.verifyInvoiceByActionRecord(receiptId)
            .enqueue(object : BaseResponseCallback<InvoiceStateBean?>(this@ReceiptDetailsActivity) {
                override fun onStart() {
                    dismissLoading()
                }

                override fun onSuccess(data: InvoiceStateBean?, msg: String?) {
                    // The fresh result is stored in detailBean as well as shown, so the bean
                    // matches the label. Unlike loadDetail, the label is set even when the result
                    // is null.
                    detailBean?.verifyResult = data?.verifyResult
                    tv_verification.text = TicketCodeText.getCheckMessage(data?.verifyResult)
                    val ticketColor = TicketCodeText.getTicketColor(data?.invStatus)
                    if (!TextUtils.isEmpty(ticketColor)) {
                        ll_verification_state.visibility = View.VISIBLE
                        tv_verification_state.text = ticketColor
                    }
                }
            })
    }

    /** 查重,获取结果*/
    private fun checkDuplicate(number: String?) {
        // Records without a number skip the request, leaving tv_duplicate_number with its layout
        // text.
        if (number.isNullOrEmpty())
            return
        val map = hashMapOf<String, String>().apply {
            put("no", number!!)
            put("mode", "0")
        }
        showLoadingDialog()
        val service = RetrofitFactory.createService(ApiService::class.java)
        service.checkDuplicate(map)
            .enqueue(object : BaseResponseCallback<String?>(this@ReceiptDetailsActivity) {
                override fun onSuccess(data: String?, hintMsg: String?) {
                    Logger.error("查重结果", data)
                    // The body is parsed as an integer. A value such as "3" is shown as 3, while a
                    // negative value such as "-1" is replaced by a message saying the invoice is
                    // non-standard.
                    val findRepeatData = data!!.toInt()
                    val tvDuplicateNumber = findViewById<TextView>(R.id.tv_duplicate_number)
                        if (findRepeatData >= 0) {
                            tvDuplicateNumber.text = findRepeatData.toString()
                        } else {
                            tvDuplicateNumber.text = "发票不规范"
                        }
                }

                override fun onStart() {
                    dismissLoading()
                }
            })
    }

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_receipt_details
    }
}
