/*
 * Binds packages to the horizontal item_pay_list_hor rows, showing a price in 元 and a count
 * labelled 次查验, with white text on shape_bottom for the selected package and a red outline for the
 * others.
 */
package com.mirorix.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.PayItemBean

class PayListHorAdapter : BaseQuickAdapter<PayItemBean, BaseViewHolder>(R.layout.item_pay_list_hor) {
    override fun convert(holder: BaseViewHolder, item: PayItemBean) {
        holder.setText(R.id.tv_money, item.price.toString() + "元")
        // times is appended as text, so "5" reads 5次查验.
        holder.setText(R.id.tv_num, item.times + "次查验")
        if (item.isSelect) {
            holder.setTextColorRes(R.id.tv_money, R.color.white)
            holder.setTextColorRes(R.id.tv_num, R.color.white)
            holder.setBackgroundResource(R.id.ll_root, R.drawable.shape_bottom)
        } else {
            // When unselected, the count uses a fixed grey parsed from a hex string, while the
            // price uses the interlocutionColor resource; when selected, both use white.
            holder.setTextColor(R.id.tv_num, Color.parseColor("#909399"))
            holder.setTextColorRes(R.id.tv_money, R.color.interlocutionColor)
            holder.setBackgroundResource(R.id.ll_root, R.drawable.shape_round_red_stroke)
        }
    }

}
