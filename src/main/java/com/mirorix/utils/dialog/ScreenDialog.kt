/*
 * Shows a transparent-background popup with a three-column grid of selectable invoice types, where
 * tapping an item flips its isSelect flag and redraws. The confirm button joins the type codes of
 * the selected items into one comma-separated string and hands it to the callback registered
 * through setCallback. The list and the adapter share the same bean objects, so selection state
 * lives only in screenList.
 */
package com.mirorix.utils.dialog

import android.content.Context
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mirorix.R
import com.mirorix.adapter.ItemScreenAdapter
import com.mirorix.bean.ItemScreenBean

import razerdp.basepopup.BasePopupWindow

class ScreenDialog(context: Context) : BasePopupWindow(context) {
    private lateinit var screenList: ArrayList<ItemScreenBean>
    private lateinit var btnScreen: Button
    private lateinit var rvScreen: RecyclerView
    /**
     * Set only through setCallback; if no callback has been set, the confirm button does nothing
     * visible.
     */
    var screenCallback: ((String) -> Unit)? = null
        private set

    init {
        setContentView(onCreateContentView())
    }

    private fun onCreateContentView(): View {
        // Colour value zero is fully transparent, so only the inflated layout is visible.
        setBackgroundColor(0)
        val view = getContext().layoutInflater.inflate(R.layout.screen_dialog, null)
        btnScreen = view.findViewById(R.id.btn_screen)
        rvScreen = view.findViewById(R.id.rv_screen)
        btnScreen.setOnClickListener {
            // With the list built in initScreenList this never returns early, but it guards
            // against reading an empty list.
            if (screenList.size <= 0) return@setOnClickListener
            // Comma-separated types of the selected items
            var types = ""
            screenList.forEach{
                if(it.isSelect){
                    types +=it.type
                    types += ","
                }

            }
            // Trims the trailing comma, e.g. "01,10," becomes "01,10"; with nothing selected the
            // callback receives an empty string.
            if (types.isNotEmpty()) {
                types = types.substring(0, types.length - 1)
            }
            screenCallback?.invoke(types)
        }
        // Must run after rvScreen is assigned above, because it sets the layout manager and
        // adapter on it.
        initScreenList()
        return view
    }

    /**
     * Calling this again replaces the list and adapter, which clears every selection.
     */
    fun initScreenList() {
        screenList = arrayListOf()
        screenList.add(ItemScreenBean("增值税专用发票", "01", false))
        screenList.add(ItemScreenBean("增值税普通发票", "04", false))
        screenList.add(ItemScreenBean("增值税普通发票(电子)", "10", false))
        screenList.add(ItemScreenBean("增值税普通发票(卷式)", "11", false))
        screenList.add(ItemScreenBean("机动车销售统一发票", "031", false))
        screenList.add(ItemScreenBean("二手车销售统一发票", "032", false))
        screenList.add(ItemScreenBean("船票", "10105a", false))
        screenList.add(ItemScreenBean("定额发票", "10200", false))
        screenList.add(ItemScreenBean("机打发票", "10400", false))
        screenList.add(ItemScreenBean("出租车发票", "10500", false))
        screenList.add(ItemScreenBean("火车票", "10503", false))
        screenList.add(ItemScreenBean("客运汽车", "10505", false))
        screenList.add(ItemScreenBean("航空运输电子客票行程单", "10506", false))
        screenList.add(ItemScreenBean("过路费发票", "10507", false))
        screenList.add(ItemScreenBean("其他发票", "10900", false))
        screenList.add(ItemScreenBean("国际小票", "20100", false))
        screenList.add(ItemScreenBean("滴滴出行行程单", "20105", false))
        screenList.add(ItemScreenBean("完税证明", "10902", false))
        rvScreen.layoutManager = GridLayoutManager(getContext(), 3, GridLayoutManager.VERTICAL, false)
        val itemScreenAdapter = ItemScreenAdapter()
        rvScreen.adapter = itemScreenAdapter
        itemScreenAdapter.setList(screenList)
        itemScreenAdapter.notifyDataSetChanged()
        itemScreenAdapter.setOnItemClickListener { adapter, view, position ->
            val itemScreenBean = screenList[position]
            // Mutates the bean held in the adapter's list, so the full refresh below shows the new
            // state.
            itemScreenBean.isSelect = !itemScreenBean.isSelect
            itemScreenAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns the dialog so the call can be chained after construction.
     */
    fun setCallback(callback: (String) -> Unit): ScreenDialog {
        screenCallback = callback
        return this
    }
}
