/*
 * Fills an item_bx row from one reimbursement list entry, turning every field into text, including
 * the numeric invoice count and money.
 */
package com.mirorix.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.ItemBXBean

class BXAdapter : BaseQuickAdapter<ItemBXBean.ListBean, BaseViewHolder>(R.layout.item_bx) {
    override fun convert(holder: BaseViewHolder, item: ItemBXBean.ListBean) {
        // Appending "" turns each value into a String; if the field is a nullable String, Kotlin's
        // plus writes a null as the text null instead of failing.
        holder.setText(R.id.tv_name, item.name + "")
        holder.setText(R.id.tv_department, item.department + "")
        holder.setText(R.id.tv_reimbursement_time, item.reimbursementTime + "")
        holder.setText(R.id.tv_voucher_number, item.voucherNumber + "")
        holder.setText(R.id.tv_createTime, item.createTime + "")
        holder.setText(R.id.tv_invoiceCount, item.invoiceCount.toString() + "")
        holder.setText(R.id.tv_money, item.money.toString() + "")

    }
}
