/*
 * Collects reimbursement details in a form and posts them to the server. The date field defaults
 * to today in yyyy-MM-dd format, and tapping it opens a date-only picker. Next checks that the
 * name and voucher number are not empty, then onSubmit sends five text fields. On success the
 * returned id is stored through MainActivity. The screen then opens ReceiptCaptureActivity and
 * finishes itself.
 */
package com.mirorix.activity.home

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.Logger
import app.util.ToastUtils
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.mirorix.MainActivity
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.camera.ReceiptCaptureActivity
import kotlinx.android.synthetic.main.activity_invoice_bx_input.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class InvoiceBXInputActivity : AbsLoadActivity() {

    /**
     * Built on the first tap of the date field and reused afterwards, so the first picker's
     * settings and target view stay fixed.
     */
    private var timePicker: TimePickerView? = null

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_invoice_bx_input
    }

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleBar.setMidTitle("报销单");
        // The pattern gives zero-padded month and day, the same form the picker writes back.
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val date = sdf.format(Date())
        et_date.setText(date);
        et_date.setOnClickListener { showDatePicker(it as TextView) }
        btn_next.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {


                // Only a zero length is rejected, so text made of spaces passes. Department, date
                // and remark are not checked.
                val nameLength = et_name.text.toString().length;
                if (nameLength == 0) {
                    ToastUtils.showToast("请输入报销人")
                    return
                }
                val voucherLength = et_voucher_number.text.toString().length;
                if (voucherLength == 0) {
                    ToastUtils.showToast("请输入凭证号")
                    return
                }

                onSubmit()
            }
        })
    }



    private fun showDatePicker(v: TextView) {
        if (timePicker == null) {
            // 结束时间
            val endDate = Calendar.getInstance()
            // 起始时间
            val startDate = Calendar.getInstance()
            startDate[2020, 0] = 1
            var selectedDate = Calendar.getInstance()
            // Kotlin's indexed assignment calls Calendar.set(year, month, day) with today's
            // values, so this stays today. It becomes the latest date the picker allows, and the
            // lower bound is null.
            selectedDate[selectedDate[Calendar.YEAR], selectedDate[Calendar.MONTH]] =
                selectedDate[Calendar.DATE]
            val builder = TimePickerBuilder(this,
                object : OnTimeSelectListener {
                    // The picker is cached, so every later selection writes into the TextView
                    // captured on the first call, which here is et_date.
                    override fun onTimeSelect(date: Date, v1: View?) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd")
                        val s = sdf.format(Date(date.time))
                        v.text = s;
                    }
                }
            )
            // The six booleans turn on the year, month and day columns and hide hour, minute and
            // second. The labels follow the same order, and the picker opens at the current
            // moment.
            builder.isCyclic(false)
                .setLabel("年", "月", "日", "", "", "")
                .isCenterLabel(false)
                .isDialog(false)
                .setDividerColor(Color.parseColor("#999999"))
                .setRangDate(null, selectedDate)
                .setDate(endDate)
                .setType(
                    booleanArrayOf(
                        true,
                        true,
                        true,
                        false,
                        false,
                        false
                    )
                )
            timePicker = builder.build();
        }

        timePicker?.show();
    }

    /**
     * All five values are sent as the raw field text under the keys the upload call expects. An
     * empty department, date or remark is sent as an empty string.
     */
    private fun onSubmit() {
        showLoadingDialog()
        val map = HashMap<String, String>()
        map["name"] = et_name.text.toString();
        map["department"] = et_department.text.toString();
        map["voucherNumber"] = et_voucher_number.text.toString();
        map["reimbursementTime"] = et_date.text.toString();
        map["remark"] = et_other.text.toString();
        RetrofitFactory.createService(ApiService::class.java)
            .uploadReimbursementInfo(map)
            .enqueue(object : BaseResponseCallback<String>(this) {
                // The loading dialog is closed in onStart, matching the list fetch in
                // IndexFragment.
                override fun onStart() {
                    dismissLoading()
                }

                // The returned id is saved through MainActivity.saveReimbursementId before capture
                // starts, so the capture screen opens only after the save.
                override fun onSuccess(data: String, msg: String?) {
                    Logger.error("获取id,开始识别报销流程", data);
                    MainActivity.saveReimbursementId(data)
                    returnToCapture()
                }

            })
    }

    /**
     * Finishing here removes the form from the back stack, so Back from the capture screen does
     * not reopen it.
     */
    private fun returnToCapture() {
        ReceiptCaptureActivity.start(this);
        finish()
    }

    companion object {
        /**
         * Opens the form with a plain intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, InvoiceBXInputActivity::class.java))
        }
    }
}
