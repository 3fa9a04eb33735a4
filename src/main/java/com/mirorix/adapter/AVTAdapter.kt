/*
 * Binds each AVT list entry to an item_avt row, showing its number, an invoice type name looked up
 * from its type code, and its creation time, which is shortened for entries that DateUtils.isToday
 * accepts.
 */
package com.mirorix.adapter

import app.util.DateUtils
import app.util.InvoiceRowBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.ItemAVTBean

class AVTAdapter : BaseQuickAdapter<ItemAVTBean.ListBean, BaseViewHolder>(R.layout.item_avt) {
    override fun convert(holder: BaseViewHolder, item: ItemAVTBean.ListBean) {
        holder.setText(R.id.tv_no, item.no)
        holder.setText(R.id.tv_invoice_type, InvoiceRowBuilder.getInvoiceTypeName(item.type))
        val createTime = item.createTime

        if (DateUtils.isToday(createTime)) {
            // Keeps the last 8 characters of createTime after 今天, so a value ending in 14:30:15
            // shows as 今天14:30:15; a createTime shorter than 8 characters makes substring throw.
            val s = "今天" + item.createTime.substring(item.createTime.length - 8, item.createTime.length)
            holder.setText(R.id.tv_time, s)
        } else {
            holder.setText(R.id.tv_time, item.createTime)
        }
    }
}
