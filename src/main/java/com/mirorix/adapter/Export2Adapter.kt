/*
 * Binds selectable reimbursement export entries to item_export2 rows, writing each field as text
 * and a checkbox that mirrors isCheck.
 */
package com.mirorix.adapter

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.Export2FragmentBean

class Export2Adapter : BaseQuickAdapter<Export2FragmentBean, BaseViewHolder>(R.layout.item_export2) {
    override fun convert(holder: BaseViewHolder, item: Export2FragmentBean) {
        // Appending "" makes each value a String; for a nullable field a null comes out as the
        // text null.
        holder.setText(R.id.tv_name, item.name + "")
        holder.setText(R.id.tv_department, item.department + "")
        holder.setText(R.id.tv_reimbursement_time, item.reimbursementTime + "")
        holder.setText(R.id.tv_voucher_number, item.voucherNumber + "")
        holder.setText(R.id.tv_createTime, item.createTime + "")
        holder.setText(R.id.tv_invoiceCount, item.invoiceCount.toString() + "")
        holder.setText(R.id.tv_money, item.money.toString() + "")


        // Reapplied on every bind, since a reused row would otherwise keep the previous entry's
        // tick.
        val ib = holder.getView<CheckBox>(R.id.ib_select)
        ib.isChecked = item.isCheck
    }

}
