/*
 * Shows purchasable packages as a price in 元 and a count in 次, styling the selected package with
 * white text on shape_bottom and the others with interlocutionColor text on a red outline.
 */
package com.mirorix.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.PayItemBean

class PayListAdapter : BaseQuickAdapter<PayItemBean, BaseViewHolder>(R.layout.item_pay_list) {
    override fun convert(holder: BaseViewHolder, item: PayItemBean) {
        holder.setText(R.id.tv_money, item.price.toString() + "元")
        // times is joined as text, so a value of "5" shows as 5次.
        holder.setText(R.id.tv_num, item.times + "次")
        // Text colours and background are set in both branches, so a reused row never keeps the
        // old selection look.
        if (item.isSelect) {
            holder.setTextColorRes(R.id.tv_money, R.color.white)
            holder.setTextColorRes(R.id.tv_num, R.color.white)
            holder.setBackgroundResource(R.id.ll_root, R.drawable.shape_bottom)
        } else {
            holder.setTextColorRes(R.id.tv_money, R.color.interlocutionColor)
            holder.setTextColorRes(R.id.tv_num, R.color.interlocutionColor)
            holder.setBackgroundResource(R.id.ll_root, R.drawable.shape_round_red_stroke)

        }
    }

}
