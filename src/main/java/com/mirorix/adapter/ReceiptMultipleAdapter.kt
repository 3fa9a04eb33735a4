/*
 * Binds one row for each InvoiceResultBean and uses only its first recognized result to show the
 * number, type name, code, verification message, total and date. A repeat notice is added when
 * repeatNumber is positive.
 */
package com.mirorix.adapter

import app.util.InvoiceRowBuilder
import app.util.TicketCodeText
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.camear.InvoiceResultBean

class ReceiptMultipleAdapter : BaseQuickAdapter<InvoiceResultBean, BaseViewHolder>(R.layout.item_receipt_multiple) {
    override fun convert(holder: BaseViewHolder, item: InvoiceResultBean) {
        // With a null or empty result the row is cleared, so a recycled row shows nothing of the
        // invoice it held before.
        if (item.contentBean.result.isNullOrEmpty()) {
            holder.setText(R.id.tv_code, "").setText(R.id.tv_type, "").setText(R.id.tv_date, "")
                .setText(R.id.tv_yzxx, "").setText(R.id.tv_money, "").setText(R.id.tv_createTime, "")
                .setGone(R.id.ll_yjfp, true)
            return
        }
        // Only the first entry of result is shown; any later entries are ignored.
        val bean = item.contentBean.result[0]

        val details = bean.details
        /*-----发票号码-----*/
        holder.setText(R.id.tv_code, details.number)
        /*-----发票类型-----*/
        holder.setText(R.id.tv_type, InvoiceRowBuilder.getInvoiceTypeName(bean.type))

        // tv_date receives details.code, and tv_createTime further down receives details.date.
        holder.setText(R.id.tv_date, details.code)
        /*-----验证信息-----*/

        holder.setText(R.id.tv_yzxx, TicketCodeText.getCheckMessage(item.inv_status))
        /*-----重复发票-----*/

        val count = item.repeatNumber
        // Any positive repeatNumber shows the repeat notice; zero or a negative value hides it.
        if (count > 0) {
            holder.setGone(R.id.ll_yjfp, false)
        } else {
            holder.setGone(R.id.ll_yjfp, true)
        }
        /*-----金额-----*/
        holder.setText(R.id.tv_money, details.total)
        holder.setText(R.id.tv_createTime, details.date)
    }
}
