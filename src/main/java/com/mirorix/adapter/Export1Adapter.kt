/*
 * Binds selectable export entries to item_export1 rows, showing the number, the invoice type name
 * and the creation time, with 今天 plus the last 8 characters when DateUtils.isToday holds, and a
 * checkbox that mirrors the entry's isCheck flag.
 */
package com.mirorix.adapter

import android.widget.CheckBox
import app.util.DateUtils
import app.util.InvoiceRowBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.Export1FragmentBean

class Export1Adapter : BaseQuickAdapter<Export1FragmentBean, BaseViewHolder>(R.layout.item_export1) {
    override fun convert(holder: BaseViewHolder, item: Export1FragmentBean) {
        holder.setText(R.id.tv_no, item.no)
        holder.setText(R.id.tv_invoice_type, InvoiceRowBuilder.getInvoiceTypeName(item.type))
        val createTime = item.createTime

        if (DateUtils.isToday(createTime)) {
            val s = "今天" + item.createTime.substring(item.createTime.length - 8, item.createTime.length)
            holder.setText(R.id.tv_time, s)
        } else {
            holder.setText(R.id.tv_time, item.createTime)
        }

        // The tick is set from the bean on every bind because rows are reused; setting it here
        // writes nothing back to isCheck.
        val ib = holder.getView<CheckBox>(R.id.ib_select)
        ib.isChecked = item.isCheck
    }
}
