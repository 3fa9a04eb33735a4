/*
 * Lists orders with their number, price, a payment-method label and creation time, and in edit
 * mode shows a select icon on each row. The owner changes editMode and each item's isSelect, then
 * must refresh the adapter, because convert reads both only when a row is bound. Taps on the icon
 * arrive through the child click listener registered in init.
 */
package com.mirorix.adapter

import app.util.DateUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.mirorix.R
import com.mirorix.bean.OrderListBean

class OrdeListAdapter : BaseQuickAdapter<OrderListBean.ListBean, BaseViewHolder>(R.layout.item_order) {
    /**
     * Setting this redraws nothing by itself; each row picks up the new mode only on its next
     * bind.
     */
    var editMode = false

    init {
        // Registers the icon so that taps on it reach the adapter's child click listener. This is
        // done before any row is created, since a row's child listeners are set when it is created.
        addChildClickViewIds(R.id.ib_select_icon)
    }

    override fun convert(holder: BaseViewHolder, item: OrderListBean.ListBean) {
        holder.setText(R.id.tv_num, item.orderNo)
        holder.setText(R.id.tv_price, item.price.toString())
        // Maps payPlatform codes to display labels; an unknown or null code leaves the label
        // blank.
        val payWay = when (item.payPlatform) {
            "alipay" -> "支付宝支付"
            "ios" -> "苹果支付"
            "wechat_jsapi" -> "小程序支付"
            "wechat_app" -> "微信支付"
            else -> ""
        }
        holder.setText(R.id.tv_pay_way, payWay)
        val createTime = item.createTime
        if (DateUtils.isToday(createTime)) {
            // Keeps the last 8 characters of createTime after 今天; a createTime shorter than 8
            // characters makes substring throw.
            val s = "今天" + item.createTime.substring(item.createTime.length - 8, item.createTime.length)
            holder.setText(R.id.tv_time, s)

        } else {
            holder.setText(R.id.tv_time, item.createTime)
        }

        if (editMode) {
            holder.setGone(R.id.ib_select_icon, false)
            if (item.isSelect) {
                holder.setImageResource(R.id.ib_select_icon, R.mipmap.icon_selected_3)
            } else {
                holder.setImageResource(R.id.ib_select_icon, R.mipmap.icon_unselected_3)
            }
        } else {
            // Outside edit mode the icon is hidden and reset to the unselected image.
            holder.setGone(R.id.ib_select_icon, true)
            holder.setImageResource(R.id.ib_select_icon, R.mipmap.icon_unselected_3)
        }
    }
}
