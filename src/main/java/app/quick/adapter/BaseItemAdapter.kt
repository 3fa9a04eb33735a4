package app.quick.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import app.quick.adapter.util.inflateItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * 列表条目的视图提供者，负责创建 ViewHolder、绑定数据和处理点击
 */
abstract class BaseItemAdapter<T> {

    /**
     * Header ids, created on first access; the lazy has no locking, so use it from one thread
     * only.
     */
    private val headerIds by lazy(LazyThreadSafetyMode.NONE) { arrayListOf<Int>() }

    /**
     * Footer ids, created on first access under the same one-thread rule as the header ids.
     */
    private val footerIds by lazy(LazyThreadSafetyMode.NONE) { arrayListOf<Int>() }

    /** Item 布局文件 id */
    @LayoutRes
    abstract fun getLayoutResId(): Int

    /** 接收上下文对象，当前不做处理 */
    fun setContext(context: Context) {

    }

    /** 用 getLayoutResId 提供的布局创建 ViewHolder */
    open fun createViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Each item view is inflated from getLayoutResId without being attached to the parent.
        return BaseViewHolder(parent.inflateItemView(getLayoutResId()))
    }

    open fun onViewHolderAttached(holder: BaseViewHolder) {
    }

    open fun onViewHolderDetached(holder: BaseViewHolder) {
    }

    /**
     * Item 绑定数据的方法
     * @param helper BaseViewHolder
     * @param item 数据泛型
     */
    abstract fun convert(helper: BaseViewHolder, item: T)

    open fun convertPayloads(helper: BaseViewHolder, item: T, payloads: List<Any>) {
    }

    /**
     * Returns the live list, not a copy, so ids are added by changing the returned list.
     */
    fun getHeaderItemIds(): ArrayList<Int> {
        return headerIds
    }

    /**
     * Returns the live list, not a copy, as with the header ids.
     */
    fun getFooterItemIds(): ArrayList<Int> {
        return footerIds
    }

    /**
     * 点击监听
     * @param helper BaseViewHolder
     * @param view 点击 View
     * @param item 绑定的数据对象
     * @param position item点击位置
     */
    open fun onItemClick(helper: BaseViewHolder, view: View, item: T, position: Int) {

    }

    /**
     * 长按监听
     * @param helper BaseViewHolder
     * @param view 点击 View
     * @param item 绑定的数据对象
     * @param position item点击位置
     */
    open fun onItemLongClick(helper: BaseViewHolder, view: View, item: T, position: Int): Boolean {
        // Returning false leaves the long click unconsumed.
        return false
    }

    /** 条目开始绑定时的回调 */
    open fun onItemBindStart(viewHolder: BaseViewHolder, position: Int) {
    }

    /** 仅适用于子项视图 */
    open fun onItemChildClick(helper: BaseViewHolder, view: View, item: T, position: Int) {

    }

    /**
     * Returning false leaves the child long click unconsumed.
     */
    open fun onItemChildLongClick(helper: BaseViewHolder, view: View, item: T, position: Int): Boolean {
        return false
    }

}
