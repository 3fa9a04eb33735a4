/*
 * Shows a summary of several recognised invoices passed in through the intent and marks which of
 * them are duplicates. initViews reads the list, joins the upload ids into one comma-separated
 * string, totals the amounts and fills the header and the list. It then calls checkRepeatInvoices,
 * which asks the server for duplicate counts, writes them into the same beans and refreshes the
 * adapter.
 */
package com.mirorix.activity.home

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.PriceUtils
import com.mirorix.R
import com.mirorix.adapter.ReceiptMultipleAdapter
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.ReceiptCheckRepeatBean
import com.mirorix.bean.camear.InvoiceContentBean
import com.mirorix.bean.camear.InvoiceResultBean
import kotlinx.android.synthetic.main.activity_receiple_multipt_details.*
import java.math.BigDecimal

class ReceipleMultiptDetailsActivity : AbsLoadActivity() {

    val adapter = ReceiptMultipleAdapter()
    /**
     * Counts invoices the server reports with a duplicate count above zero. It is shown in
     * tv_repeat_number, grows on each successful check and is never reset here.
     */
    var repeatCount: Int = 0
    private var moneySum: BigDecimal = BigDecimal(0)

    /** 批量查重,获取结果*/
    fun checkRepeatInvoices(ids: String, adapterData: ArrayList<InvoiceResultBean>) {
        showLoadingDialog()
        val service = RetrofitFactory.createService(ApiService::class.java)
        service.checkDuplicateInvoicesByIds(ids, "0")
            .enqueue(object : BaseResponseCallback<ArrayList<ReceiptCheckRepeatBean>?>(this@ReceipleMultiptDetailsActivity) {
                override fun onStart() {
                    dismissLoading()
                }

                override fun onSuccess(data: ArrayList<ReceiptCheckRepeatBean>?, hintMsg: String?) {
                    if (data != null && data.size > 0) {//有返回数据
                        for (information in adapterData) {
                            for (checkBean in data) {
                                // Response entries are matched to list items by comparing the
                                // numeric id as text with upLoadId. The first match wins, and an
                                // item with no match keeps its previous repeatNumber.
                                if (checkBean.id.toString() == information.upLoadId) {
                                    information.repeatNumber = checkBean.count
                                    if (checkBean.count > 0)
                                        repeatCount++
                                    break
                                }
                            }
                        }
                    } else {
                        //没返回数据，默认所有都是0次
                        for (information in adapterData) {
                            information.repeatNumber = 0
                        }
                    }
                    tv_repeat_number.text = "$repeatCount 张"
                    adapter.notifyDataSetChanged()
                }
            })
    }

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("发票详情")
        var list: ArrayList<InvoiceResultBean> = intent.getSerializableExtra("data") as ArrayList<InvoiceResultBean>
        var sum = "0"
        var ids: String = ""
        list.forEach {
            val result: List<InvoiceContentBean.ResultBean>? = it.contentBean.result
            // Every item adds its id, even one whose OCR result is empty. For example, upload ids
            // 12 and 34 build ",12,34", and the leading comma is then cut off to give "12,34".
            ids += ",${it.upLoadId}"
            if (result.isNullOrEmpty()) {
                return@forEach
            } else {
                // Only the first OCR result of each invoice counts toward the total, and the
                // running string sum starts from "0".
                sum = PriceUtils.addDecimals(sum, result.get(0).details.total)
            }
        }
        if (ids.isNotEmpty())
            ids = ids.substring(1)
        tv_totle_money.text = sum
        tv_totle_number.text = "${list.size}张"
        adapter.setNewInstance(list)
        rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rv.adapter = adapter
        checkRepeatInvoices(ids, list)
    }

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_receiple_multipt_details;
    }
}
