/*
 * Shows one reimbursement's invoices after a duplicate check, and lets the user delete or verify
 * them, add more, and confirm the reimbursement. loadDetails fetches the list by reimbursementId,
 * and showList binds it to ReceiptBXAdapter while updateSummary fills in the total amount, the
 * invoice count and the duplicate count. Row clicks lead to the duplicate screen, removeItem or
 * loadInvoiceState, and each of these updates the one shared adapter in place. The submitted flag
 * decides whether leaving closes at once or first asks for confirmation through
 * submitReimbursement. continuePending makes onRestart reload the list after the user comes back
 * from capture.
 */
package com.mirorix.activity.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.PriceUtils
import app.ui.dialog.MsgDialog
import app.util.ClickUtils
import com.mirorix.R
import com.mirorix.adapter.ReceiptBXAdapter
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.EventBusSelectDateBean
import com.mirorix.bean.InvoiceStateBean
import com.mirorix.bean.ReceipleBXDetailsBean
import com.mirorix.camera.ReceiptCaptureActivity
import org.greenrobot.eventbus.EventBus

/**
 * 报销详情
 */
class ReceipleBXDetailsActivity : AbsLoadActivity() {

    /**
     * Number of listed invoices whose count is above zero, recomputed from scratch by each
     * updateSummary pass.
     */
    private var repeatCount = 0

    companion object {
        fun start(context: Context, reimbursementId: String) {
            val intent = Intent(context, ReceipleBXDetailsActivity::class.java)
                .apply {
                    putExtra("reimbursementId", reimbursementId)
                }
            context.startActivity(intent)
        }

        /**
         * Passing isDetials = true opens the screen read-only; the one-argument start leaves the
         * extra out, so it reads as false.
         */
        fun start(context: Context, reimbursementId: String, isDetials: Boolean) {
            val intent = Intent(context, ReceipleBXDetailsActivity::class.java)
                .apply {
                    putExtra("reimbursementId", reimbursementId)
                    putExtra("isDetials", isDetials)
                }
            context.startActivity(intent)
        }
    }
    private var isDetials = false
    private var reimbursementId = ""
    override fun getExtraLayoutId(): Int {
        return R.layout.activity_receiple_bx_details
    }

    override fun initViews(savedInstanceState: Bundle?) {
        mBinding.titleBar.setMidTitle("")
        // The string template turns a missing extra into the text "null", so this field is never
        // Kotlin null.
        reimbursementId = "${intent.getStringExtra("reimbursementId")}"
        isDetials = intent.getBooleanExtra("isDetials", false)

        // In read-only mode, row swiping is off and submitted is set, so back and the title button
        // close the screen without the confirm dialog.
        getAdapter().swipeEnabled = !isDetials
        if(isDetials) {
            setSubmitted(true)
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
            mBinding.titleBar.setMidTitle("")
        }

        mBinding.titleBar.setLeftFraClickListener{
            confirmExit(true)
        }

        // 加载内容
        loadDetails()

        // 提交报销
        findViewById<Button>(R.id.iv_cobmit).setOnClickListener {
            confirmExit(true)
        }

        // 继续添加
        findViewById<Button>(R.id.iv_continue).setOnClickListener {
            // Set before launching capture so that onRestart reloads the list with the newly added
            // receipts when the user returns.
            setContinuePending(true)
            ReceiptCaptureActivity.start(this)
        }
    }

    /**
     * Running sum kept as text, restarted at "0" on every summary pass and accumulated with
     * PriceUtils.addDecimals.
     */
    private var totalAmount = ""
    private var submitted = false
    /**
     * Rebuilds the three summary figures from the whole list rather than incrementally, so it can
     * run after a load or after a delete. Example: invoices with counts 2, 0 and 1 show 3 in
     * tv_totle_number and 2 in tv_repeat_number.
     */
    private fun updateSummary(list: List<ReceipleBXDetailsBean>) {
        totalAmount = "0"
        repeatCount = 0
        list.forEach {
            if(it.count > 0)
                repeatCount ++

            totalAmount = PriceUtils.addDecimals(totalAmount, it.totalPriceTax.toString())
        }
        findViewById<TextView>(R.id.tv_totle).apply {
            text = "$totalAmount"
        }
        findViewById<TextView>(R.id.tv_totle_number).apply {
            text = "${list.size}"
        }
        findViewById<TextView>(R.id.tv_repeat_number).apply {
            text = "$repeatCount"
        }
    }

    /**
     * Each arriving list registers the three clickable row views, replaces the adapter data and
     * sets the adapter and a vertical layout on the recycler.
     */
    private fun showList(list: MutableList<ReceipleBXDetailsBean>) {
        updateSummary(list)
        adapter.addChildClickViewIds(R.id.tv_repeat)
        adapter.addChildClickViewIds(R.id.tv_delete)
        adapter.addChildClickViewIds(R.id.tv_check_detials)

        adapter?.setNewData(list)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        adapter?.notifyDataSetChanged()
        // A row opens the duplicate screen only when its count is above zero, deletes only after a
        // confirm dialog, and starts verification only when isCanVerify is exactly true, so a null
        // value counts as not verifiable.
        ClickUtils.setShakeItemChildClickListener(adapter, { adapter, view, position ->
            val bean = adapter.getItem(position) as ReceipleBXDetailsBean
            if(view.id == R.id.tv_repeat) {
                if(bean.count > 0) {
                    ReceipleBXRepeatDetailsActivity.start(this@ReceipleBXDetailsActivity,
                        bean.id
                    )
                }
            }
            else if(view.id == R.id.tv_delete) {
                MsgDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle("")
                    .setMessage("删除后将不可找回")
                    .setCenter {
                        removeItem(bean)
                    }
                    .setCancel {}
                    .show()
            }
            else if(view.id == R.id.tv_check_detials) {
                if(bean.isCanVerify == true) {
                    MsgDialog.Builder(this)
                        .setTitle("")
                        .setMessage("确定核验该发票")
                        .setCenter {
                            loadInvoiceState(bean)
                        }
                        .setCancel("取消") {}
                        .show()
                }
            }
        })
    }

    /**
     * The single adapter instance shared by showList, removeItem, loadInvoiceState and the submit
     * path.
     */
    private val adapter = ReceiptBXAdapter()
    fun getAdapter() = adapter

    // 报销是否提交
    fun setSubmitted(submitted: Boolean) {
        this.submitted = submitted
    }

    private var continuePending = false
    fun setContinuePending(continuePending: Boolean) {
        this.continuePending = continuePending
    }

    /**
     * Reloads only when continuePending was set, then clears it so that other returns to this
     * screen keep the current list.
     */
    override fun onRestart() {
        super.onRestart()
        if(continuePending) {
            loadDetails()
            this.continuePending = false
        }
    }
    fun loadDetails() {
        showLoadingDialog()
        val params = HashMap<String,String>()
        params["reimbursementId"] = reimbursementId

        RetrofitFactory
            .createService(ApiService::class.java)
            .checkDuplicateInvoicesByReimbursementId(params)
            .enqueue(object : BaseResponseCallback<ArrayList<ReceipleBXDetailsBean>>(this){
                override fun onSuccess(data: ArrayList<ReceipleBXDetailsBean>?, msg: String?) {
                    // A null or empty reply skips showList, so the previous list and summary stay
                    // on screen.
                    if(data?.isNotEmpty() == true) {
                        showList(data)
                    }
                }

                override fun onStart() {
                    dismissLoading()
                }
            })
    }

    /**
     * The row is removed locally only after the server delete succeeds, and the summary is then
     * recomputed from the rows that remain.
     */
    private fun removeItem(bean: ReceipleBXDetailsBean) {
        showLoadingDialog()
        RetrofitFactory
            .createService(ApiService::class.java)
            .deleteInvoice(bean.id)
            .enqueue(object : BaseResponseCallback<String>(this) {
                override fun onSuccess(data: String, msg: String?) {
                    getAdapter().remove(bean)
                    updateSummary(getAdapter().data)
                    // With no invoices left, the screen is treated as submitted and both buttons
                    // are disabled, so leaving closes without a confirm prompt.
                    if(getAdapter().data.size <= 0) {
                        setSubmitted(true)
                        findViewById<Button>(R.id.iv_cobmit).apply {
                            isEnabled = false
                        }
                        findViewById<Button>(R.id.iv_continue).apply {
                            isEnabled = false
                        }
                    }
                }

                override fun onStart() {
                    dismissLoading()
                }

            })
    }

    /**
     * onconfirm 为 true 时，已提交或点击取消后关闭页面
     */
    fun confirmExit(onconfirm: Boolean) {
        // Closes at once when onconfirm is true and the reimbursement is already submitted; every
        // caller in this class passes true.
        if(onconfirm
            && submitted){
            finish()
            return
        }

        // Reached only with onconfirm false, where a submitted reimbursement stays open and no
        // dialog is shown.
        if(submitted) return

        // If not yet submitted, asks first: confirming submits, and cancelling closes the screen
        // without submitting when onconfirm is true.
        MsgDialog.Builder(this)
            .setTitle("确认本次报销")
            .setCancelable(true)
            .setMessage("是否确认本次报销流程")
            .setYes("确定") { submitReimbursement(onconfirm) }
            .setCancel("取消") { if(onconfirm) finish() }
            .show()
    }

    // 提交报销
    private fun submitReimbursement(isSuperFinish: Boolean) {
        showLoadingDialog()
        RetrofitFactory
            .createService(ApiService::class.java)
            .confirmReimbursement(reimbursementId)
            .enqueue(object : BaseResponseCallback<String>(this) {
                override fun onSuccess(data: String?, msg: String?) {
                    // On success, the screen is locked against further edits before it closes.
                    setSubmitted(true)
                    findViewById<Button>(R.id.iv_cobmit).apply {
                        isEnabled = false
                    }
                    findViewById<Button>(R.id.iv_continue).apply {
                        isEnabled = false
                    }
                    getAdapter().swipeEnabled = false

                    // finish() does not stop this block, so the event is still posted afterwards,
                    // with notifyAll set to true and BxFragment's class as clazz.
                    finish()
                    EventBusSelectDateBean()
                        .apply {this.notifyAll = true}
                        .apply {this.clazz = BxFragment::class.java}
                        .apply { EventBus.getDefault().post(this) }

                }

                override fun onStart() {
                    dismissLoading()
                }

            })
    }

    override fun onBackPressed() {
        confirmExit(true)
    }

    // 刷新内容
    private fun loadInvoiceState(bean: ReceipleBXDetailsBean) {
        showLoadingDialog()
        RetrofitFactory
            .createService(ApiService::class.java)
            .verifyInvoiceByActionRecord(bean.id)
            .enqueue(object : BaseResponseCallback<InvoiceStateBean>(this){
                override fun onSuccess(data: InvoiceStateBean?, msg: String?) {
                    bean.verifyResult = data?.verifyResult
                    bean.invStatus = data?.invStatus

                    getAdapter().notifyDataSetChanged()
                }

                override fun onStart() {
                    dismissLoading()
                }

            })
    }
}
