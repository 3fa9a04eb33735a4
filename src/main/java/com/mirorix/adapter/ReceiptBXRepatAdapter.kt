/*
 * Fills each item_receipt_bx_repeat row with eight text fields of one reimbursement record: name,
 * department, reimbursement time, voucher number, remark, creation time, number and operator phone
 * number.
 */
package com.mirorix.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.ReceipleBXRepeatDetailsBean

class ReceiptBXRepatAdapter : BaseQuickAdapter<ReceipleBXRepeatDetailsBean.ReimbursementDetailsBean, BaseViewHolder>(R.layout.item_receipt_bx_repeat) {
    override fun convert(holder: BaseViewHolder, item: ReceipleBXRepeatDetailsBean.ReimbursementDetailsBean) {
        // Values go straight to setText with no formatting or null handling in this adapter.
        holder.setText(R.id.tv_name, item.name)
        holder.setText(R.id.tv_department, item.department)
        holder.setText(R.id.tv_time, item.reimbursementTime)
        holder.setText(R.id.tv_number, item.voucherNumber)
        holder.setText(R.id.tv_remark, item.remark)
        holder.setText(R.id.tv_time_created, item.createTime)
        holder.setText(R.id.tv_order, item.no)
        holder.setText(R.id.tv_phone, item.operatorPhoneNumber)
    }
}
