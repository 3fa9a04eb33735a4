/*
 * Shows one action record's invoice, fetched by `actionId`, as editable rows, and lets the user
 * verify it, correct its type or fields, and send feedback. `initViews` reads `actionId` from the
 * intent, wires the buttons, then calls `loadReceiptDetails`. When that load succeeds it stores
 * `receiptDetails`, fills `ll_content` with rows and starts `queryDuplicate`. Each row edit and
 * each type picked in the dialog calls `submitModification`, which copies the rows back into
 * `receiptDetails.ocrResult`, posts them with `editInvoice`, then asks for the duplicate count
 * again. Every request shows a loading dialog before it is enqueued.
 */
package com.mirorix.activity.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.builder.ChainBuilder
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.InvoiceRowBuilder
import app.util.Logger
import app.util.PrefKeys
import app.util.TicketCodeText
import app.util.ToastUtils
import app.ui.dialog.MsgDialog
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.google.gson.Gson
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.InvoiceStateBean
import com.mirorix.bean.InvoiceTypeSelectDialogBean
import com.mirorix.bean.ReceiptDetialsBean

class UpReceiptDetailsActivity : AbsLoadActivity() {

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_field_verification
    }

    /**
     * Null until `loadReceiptDetails` succeeds; `submitModification` and the picker callback
     * dereference it with `!!`, so they depend on that load having returned a bean.
     */
    var receiptDetails: ReceiptDetialsBean? = null
    var actionId = ""
    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("发票核验结果")
        // A type in the listed set ends the click with no dialog, for example `"10105a"`; any
        // other value, including a null type or null `receiptDetails`, falls to `else` and opens
        // the type picker.
        binding.titleLayout.setMidTitleClickListener(View.OnClickListener {
            // Known invoice types keep their type; any other type lets the user pick one
            when (receiptDetails?.type) {
                "01",
                "04",
                "10",
                "11",
                "031",
                "032",
                "10100",
                "10101",
                "10102",
                "10103",
                "10104",
                "10105",
                "10200",
                "10400",
                "10500",
                "10503",
                "10505",
                "10506",
                "10507",
                "10902",
                "20100",
                "20105",
                "10105a" -> {
                    return@OnClickListener
                }
                else -> {

                }
            }
            showInvoiceTypeDialog()
        })
        // `getStringExtra` returns null when the extra is absent, and Kotlin's `toString()` on
        // null gives the text `"null"`, so `actionId` is never empty from this line.
        actionId = intent.getStringExtra(EXTRA_ACTION_ID).toString()
        findViewById<Button>(R.id.btn_finsh).setOnClickListener { finish() }


        findViewById<TextView>(R.id.tv_verification).setOnClickListener {
            // Once a verification has succeeded, `verified` is true and this button stops
            // prompting; a repeat check then goes through `tv_repeat_check`.
            if (!verified) {

                val builder = MsgDialog.Builder(this)
                builder.setTitle("核验发票")
                builder.setMessage("确定核验该发票")
                builder.setCenter { verifyInvoice() }
                builder.setCancel("取消") { }
                builder.show()
            }
        }

        // Unlike `tv_verification`, this prompt ignores `verified`, so verification can be run
        // again as often as wanted.
        findViewById<TextView>(R.id.tv_repeat_check).setOnClickListener {
            val builder = MsgDialog.Builder(this)
            builder.setTitle("核验发票")
            builder.setMessage("确定核验该发票")
            builder.setCenter { verifyInvoice() }
            builder.setCancel("取消") { }
            builder.show()
        }

        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            val et_doubt = findViewById<EditText>(R.id.et_doubt)
            var text = et_doubt.text.toString()
            // Trimming makes whitespace-only input count as empty; `submitDoubt` later reads the
            // field again and sends the untrimmed text.
            if (text.trim().isEmpty()) {
                ToastUtils.showToast("请输入需要反馈的内容")
                return@setOnClickListener
            }
            val builder = MsgDialog.Builder(this)
            builder.setTitle("问题反馈")
            builder.setMessage("确定提交问题?")
            builder.setCenter { submitDoubt() }
            builder.setCancel { }
            builder.show()
        }
        // Switches the screen into feedback mode: the link hides itself, the feedback box and
        // submit button appear, and existing values are greyed.
        findViewById<TextView>(R.id.tv_doubt).setOnClickListener {
            findViewById<TextView>(R.id.tv_doubt).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_doubt).visibility = View.VISIBLE
            findViewById<Button>(R.id.btn_submit).visibility = View.VISIBLE
            for (i in 0 until findViewById<LinearLayout>(R.id.ll_content).childCount) {
                val v = findViewById<LinearLayout>(R.id.ll_content).getChildAt(i)
                // Only children that are `ChainBuilder` rows are recoloured; any other child view
                // keeps its colour.
                if (v is ChainBuilder) v.setValueColor(resources.getColor(R.color.color_666666_40))

            }

            findViewById<TextView>(R.id.tv_duplicate_number).setTextColor(resources.getColor(R.color.color_666666_40))

        }


        // Runs last so that `actionId`, which the request needs, is already read from the intent.
        loadReceiptDetails()
    }

    /**
     * Sends the current feedback text with the stored device id, token and `actionId`; on success
     * the screen closes.
     */
    private fun submitDoubt() {
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java)
            .submitActionRecordFeedback(
                PrefKeys.getDeviceId(),
                PrefKeys.getToken(),
                actionId,
                findViewById<EditText>(R.id.et_doubt).text.toString()
            )
            .enqueue(object : BaseResponseCallback<String>(this@UpReceiptDetailsActivity) {
                override fun onSuccess(bean: String?, msg: String?) {

                    ToastUtils.showToast("提交成功")
                    finish()
                }

                override fun onStart() {
                    dismissLoading()
                }

            })

    }

    /**
     * `collectInvoiceData` must run first so that the JSON built below carries the user's edits
     * and not the loaded values.
     */
    private fun submitModification() {
        //收集发票内容
        InvoiceRowBuilder.collectInvoiceData(
            receiptDetails?.type!!,
            findViewById<LinearLayout>(R.id.ll_content),
            receiptDetails!!.ocrResult
        )
        Logger.debug("ddddd", Gson().toJson(receiptDetails))

        var param = hashMapOf<String, String>()
        param.put("actionId", actionId)
        // The number comes from the edited `ocrResult`, not from the record's `no` used at load
        // time, so a corrected number is what gets saved.
        param.put("no", receiptDetails?.ocrResult?.number.toString())
        param.put("type", receiptDetails?.type.toString())
        param.put("ocrResult", Gson().toJson(receiptDetails?.ocrResult).toString())

        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java)
            .editInvoice(param)
            .enqueue(object : BaseResponseCallback<String?>(this@UpReceiptDetailsActivity) {
                override fun onSuccess(bean: String?, msg: String?) {

                    Logger.debug("修改成功", bean)
                    ToastUtils.showToast("修改成功")
                    // Re-queries duplicates with the saved number, so the count shown follows
                    // edits to it.
                    queryDuplicate(receiptDetails?.ocrResult?.number)
                }

                override fun onStart() {
                    dismissLoading()
                }

            })
    }

    /**
     * Offers six fixed name/value pairs; the picker hands back the chosen index as `options1`. For
     * example, index 2 sets the title to the third name and the type to `"10102"`.
     */
    fun showInvoiceTypeDialog() {
        val options: MutableList<InvoiceTypeSelectDialogBean> = java.util.ArrayList()
        options.add(InvoiceTypeSelectDialogBean("增值税专用发票", "10100"))
        options.add(InvoiceTypeSelectDialogBean("增值税普通发票", "10101"))
        options.add(InvoiceTypeSelectDialogBean("增值税普通发票(电子)", "10102"))
        options.add(InvoiceTypeSelectDialogBean("增值税普通发票(卷式)", "10103"))
        options.add(InvoiceTypeSelectDialogBean("机动车统一销售发票", "10104"))
        options.add(InvoiceTypeSelectDialogBean("二手车统一销售发票", "10105"))

        val pickerBuilder = OptionsPickerBuilder(
            this
        ) { options1, options2, options3, v ->
            binding.titleLayout.setMidTitle(options[options1].name)
            receiptDetails?.type = options[options1].value
            // Clears the old rows because `addEditableRows` appends rows for the new type; without
            // this, both layouts would stay on screen.
            findViewById<LinearLayout>(R.id.ll_content).removeAllViews()
            InvoiceRowBuilder.addEditableRows(
                findViewById<LinearLayout>(R.id.ll_content),
                receiptDetails!!.type,
                receiptDetails!!.ocrResult
            ) { key, data ->
                submitModification()
            }
            InvoiceRowBuilder.setRowsEditable(true, findViewById<LinearLayout>(R.id.ll_content))
            // Saves right after a type is picked, so the server gets the new type even if no field
            // is edited.
            submitModification()
        }
        pickerBuilder.setTitleText("选择票据类型")
        pickerBuilder.setTitleSize(20)
        pickerBuilder.setCancelText("取消")
        pickerBuilder.setSubmitText("确定")
        pickerBuilder.setContentTextSize(20)
        pickerBuilder.setLineSpacingMultiplier(1.8f)
        // Preselects the first entry whenever the picker opens, whatever the current type is.
        pickerBuilder.setSelectOptions(0)
        val pvOptions = pickerBuilder.build<Any>()
        // The picker was built as `Any`, so the typed list is cast to match.
        pvOptions.setPicker(options as MutableList<Any>?)
        pvOptions.show()
    }

    var verified = false

    private fun verifyInvoice() {
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java)
            .verifyInvoiceByActionRecord(actionId)
            .enqueue(object : BaseResponseCallback<InvoiceStateBean?>(this@UpReceiptDetailsActivity) {
                override fun onSuccess(bean: InvoiceStateBean?, msg: String?) {

                    // Set only on success; a failed verification leaves the first button
                    // prompting.
                    verified = true

                    findViewById<TextView>(R.id.tv_repeat_check).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_verification).text =
                        TicketCodeText.getCheckMessage(bean?.verifyResult)
                    // The state row is made visible only when the mapped text is non-empty.
                    // Because it is never hidden here, an earlier state stays on screen if a
                    // repeat check maps to empty text.
                    var stateColor = TicketCodeText.getTicketColor(bean?.invStatus)
                    if (!TextUtils.isEmpty(stateColor)) {
                        findViewById<LinearLayout>(R.id.ll_verification_state).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_verification_state).text = stateColor
                    }
                }

                // A `"421"` error code gets its own message asking the user to edit the invoice
                // first; every other code uses the default handling.
                override fun showToast(code: String?, msg: String?) {
                    if ("421" == code) {
                        ToastUtils.showToast("请先修改发票内容")
                    } else {
                        super.showToast(code, msg)
                    }

                }

                override fun onStart() {
                    dismissLoading()
                }

            })
    }

    private fun queryDuplicate(no: String?) {
        // Skips the request for a null or empty number, so no loading dialog is shown in that
        // case.
        if (no == null || no.isEmpty()) return
        var param = hashMapOf<String, String>()
        param.put("no", no)
        param.put("mode", "0")

        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java)
            .checkDuplicate(param)
            .enqueue(object : BaseResponseCallback<String?>(this@UpReceiptDetailsActivity) {
                override fun onSuccess(bean: String?, msg: String?) {
                    Logger.error("查重结果", bean)
                    // The response body is read as an integer. Zero or more is shown as the count
                    // (for example `"3"` shows 3); a negative value such as `"-1"` shows a fixed
                    // text instead.
                    val duplicateNumber = bean!!.toInt()
                    if (duplicateNumber >= 0) {
                        findViewById<TextView>(R.id.tv_duplicate_number).text = duplicateNumber.toString()
                    } else {
                        findViewById<TextView>(R.id.tv_duplicate_number).text = "发票不规范"
                    }

                }

                override fun onStart() {
                    dismissLoading()
                }

            })
    }

    private fun loadReceiptDetails() {

        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java)
            .getActionRecordDetails(PrefKeys.getDeviceId(), PrefKeys.getToken(), actionId)
            .enqueue(object : BaseResponseCallback<ReceiptDetialsBean?>(this@UpReceiptDetailsActivity) {
                override fun onSuccess(bean: ReceiptDetialsBean?, msg: String?) {
                    receiptDetails = bean
                    // The status header is hidden only when a bean arrived and reports it cannot
                    // be verified; a null bean leaves the header visible.
                    if (receiptDetails != null && !receiptDetails!!.isCanVerify()) {
                        findViewById<LinearLayout>(R.id.ll_head_status).visibility = View.GONE

                    } else {
                        findViewById<LinearLayout>(R.id.ll_head_status).visibility = View.VISIBLE
                    }
                    // Uses the record's `no`, while later saves use the `ocrResult` number.
                    queryDuplicate(bean?.no)
                    binding.titleLayout.setMidTitle(InvoiceRowBuilder.getInvoiceTypeName(bean?.type))
                    // Each row change calls `submitModification`, so edits are saved one at a time
                    // as they happen.
                    InvoiceRowBuilder.addEditableRows(
                        findViewById<LinearLayout>(R.id.ll_content),
                        bean!!.type,
                        bean.ocrResult
                    ) { key, data ->
                        submitModification()
                    }
                    InvoiceRowBuilder.setRowsEditable(true, findViewById<LinearLayout>(R.id.ll_content))
                    // Keeps the button's default text when no verification result is stored yet.
                    if (!bean?.verifyResult.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tv_verification).text =
                            TicketCodeText.getCheckMessage(bean.verifyResult)
                    }
                    var stateColor = TicketCodeText.getTicketColor(bean.invStatus)
                    if (!TextUtils.isEmpty(stateColor)) {
                        findViewById<LinearLayout>(R.id.ll_verification_state).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_verification_state).text = stateColor
                    }
                }

                override fun onStart() {
                    dismissLoading()
                }

            })
    }

    companion object {
        private const val EXTRA_ACTION_ID = "actionId"
        /**
         * Starts this screen for one action record; the id travels as the `EXTRA_ACTION_ID` extra
         * that `initViews` reads.
         */
        fun start(context: Context, actionId: String) {
            val intent = Intent(context, UpReceiptDetailsActivity::class.java)
            intent.putExtra(EXTRA_ACTION_ID, actionId)
            context.startActivity(intent)
        }
    }
}
