/*
 * Draws each filter option as a pill: a selected option gets a filled red background with white
 * text, and any other option a red outline with black text.
 */
package com.mirorix.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.ItemScreenBean

class ItemScreenAdapter : BaseQuickAdapter<ItemScreenBean, BaseViewHolder>(R.layout.item_screen) {
    override fun convert(holder: BaseViewHolder, item: ItemScreenBean) {
        holder.setText(R.id.tv, item.name)
        // Both branches set the background and the text colour, so a reused row never keeps the
        // other state's look.
        if (item.isSelect) {
            holder.setBackgroundResource(R.id.layout_item, R.drawable.shape_round_red)
            holder.setTextColorRes(R.id.tv, R.color.white)
        } else {
            holder.setBackgroundResource(R.id.layout_item, R.drawable.shape_round_red_stroke)
            holder.setTextColorRes(R.id.tv, R.color.black)

        }
    }

}
