/*
 * Renders each reimbursement invoice detail as a swipeable card. InvoiceRowBuilder fills the
 * detail rows, and three optional sections (the repeat notice, the verification message and the
 * invoice status) are shown or hidden for each item. swipeEnabled is shared by all rows, and its
 * setter rebinds every row so each SwipeMenuLayout picks up the change.
 */
package com.mirorix.adapter

import android.text.TextUtils
import android.widget.LinearLayout
import app.util.InvoiceRowBuilder
import app.util.TicketCodeText
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mcxtzhang.swipemenulib.SwipeMenuLayout
import com.mirorix.R
import com.mirorix.bean.ReceipleBXDetailsBean

class ReceiptBXAdapter : BaseQuickAdapter<ReceipleBXDetailsBean, BaseViewHolder>(R.layout.item_receipt_bx) {
    var swipeEnabled = false
        set(value) {
            field = value
            // A full rebind is needed because convert is the only place isSwipeEnable is applied
            // to a row.
            notifyDataSetChanged()
        }

    override fun convert(holder: BaseViewHolder, item: ReceipleBXDetailsBean) {
        holder.getView<SwipeMenuLayout>(R.id.swipe_menu_layout).isSwipeEnable = swipeEnabled
        /*------发票信息begin----------*/
        val llLayout = holder.getView<LinearLayout>(R.id.ll_layout)
        // Clearing first keeps a reused card from stacking the new invoice's rows under the old
        // ones.
        llLayout.removeAllViews()
        InvoiceRowBuilder.addDetailRows(llLayout, item)

        // The repeat notice shows only when count is above zero.
        if (item.count > 0) {
            holder.setGone(R.id.ll_yjfp, false)
        } else {
            holder.setGone(R.id.ll_yjfp, true)
        }
        /*------发票信息end----------*/

        /*----------验证信息-----------*/
        if (item?.isCanVerify == true) {
            // Comparing with true treats a null isCanVerify as false, which hides the verification
            // section.
            holder.setGone(R.id.ll_yzxx, false)
            holder.setText(R.id.tv_yzxx, TicketCodeText.getCheckMessage(item?.verifyResult))
        } else {
            holder.setGone(R.id.ll_yzxx, true)
        }

        val hint = TicketCodeText.getTicketColor(item?.invStatus)
        // TextUtils.isEmpty treats null as empty, so a null or empty status text hides the status
        // section.
        if (!TextUtils.isEmpty(hint)) {
            holder.setGone(R.id.ll_fpzt, false)
            holder.setText(R.id.tv_fpzt, hint)
        } else {
            holder.setGone(R.id.ll_fpzt, true)
        }
    }
}
