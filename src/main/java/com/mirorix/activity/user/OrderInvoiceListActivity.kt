/*
 * Lists the orders that can be invoiced and lets the user select single items, the whole loaded
 * page or every order, then passes the selected total and ids on to InvoiceIssueActivity.
 * Selection state lives in selectCount, totalMoney and selectedIds and in each ListBean's isSelect
 * flag. selectAllItems, clearSelection and the item click listener recompute that state and
 * refresh the count label, the total label and both checkboxes. Selecting every order rebuilds the
 * RefreshHelper with a page size of totalRow, so one response holds all rows, and onSuccess
 * selects them while rb_all is checked. An EventBus string equal to OrderKeys.invoiceListDataKey
 * resets the selection and reloads ten rows per page.
 */
package com.mirorix.activity.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import lib.common.refresh.RefreshCallback
import lib.common.refresh.RefreshHelper
import app.util.Logger
import app.util.OrderKeys
import app.util.PrefKeys
import app.util.PriceUtils
import app.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.mirorix.R
import com.mirorix.adapter.OrdeListAdapter
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.OrderListBean
import com.mirorix.bean.OrderListBean.ListBean
import org.greenrobot.eventbus.Subscribe

/**
 * 可开发票列表
 */
class OrderInvoiceListActivity : AbsLoadActivity()
{
    companion object
    {
        fun start(context: Context)
        {
            context.startActivity(Intent(context, OrderInvoiceListActivity::class.java))
        }
    }

    /**
     * Running total built with PriceUtils.addDecimals. It is reset to "0" or "0.0" when nothing is
     * selected.
     */
    var totalMoney: String = "0"
    /**
     * Comma-joined ids of the selected orders with no trailing comma, so ids 5 and 8 give "5,8".
     */
    var selectedIds: String = ""
    var selectCount: Int = 0
    val adapter = OrdeListAdapter()
    var ordeList: ArrayList<ListBean> = ArrayList()
    /**
     * Row count reported by the server. It decides whether rb_all is checked and serves as the
     * page size when every order is requested.
     */
    var totalRow: Int = 0
    /**
     * Replaced each time initRefreshHelper runs with a new page size.
     */
    lateinit var mRefreshHelper: RefreshHelper<Any>

    override fun getExtraLayoutId() = R.layout.activity_order_invoice_list

    override fun initViews(savedInstanceState: Bundle?)
    {
        binding.titleLayout.setMidTitle("可开发票列表")
        bindClickListeners()
        initRefreshHelper(10)
        mRefreshHelper.autoRefresh(true)
    }

    private fun bindClickListeners()
    {
        findCachedView(R.id.btn_next)?.setOnClickListener {//下一步
            // Moves on only when at least one item is selected, passing the total and the id
            // string along.
            if (selectCount == 0 || totalMoney.length == 0)
            {
                ToastUtils.showToast("还未选中任何条目")
            }
            else
            {
                InvoiceIssueActivity.start(this, totalMoney, selectedIds)
            }
        }

        findCachedView(R.id.rb_pager_all)?.setOnClickListener { //选择本页
            // The CheckBox has already toggled when the click listener runs, so isChecked holds
            // the new state.
            if ((it as CheckBox).isChecked)
            {
                selectAllItems()
                // rb_all is checked as well only when the loaded list already holds every row, for
                // example 7 loaded of 7 in total.
                if (ordeList.size == totalRow) (findCachedView(R.id.rb_all)as CheckBox?)?.isChecked = true
            }
            else
            {
                clearSelection()
                (findCachedView(R.id.rb_all)as CheckBox?)?.isChecked = false
            }

            // Redraws the list, because the isSelect flags were changed directly on the items.
            adapter.notifyDataSetChanged()
        }
        findCachedView(R.id.rb_all)?.setOnClickListener {//选择全部
                // The counters are cleared before reloading. If rb_all is now checked, onSuccess
                // selects every row again.
                selectCount = 0
                totalMoney = "0.0"
                (findCachedView(R.id.tv_select_number) as TextView).text = "0"
                (findCachedView(R.id.tv_totle_money)as TextView?)?.text = "0.0"
                if ((it as CheckBox).isChecked)
                {
                    (findCachedView(R.id.rb_pager_all) as CheckBox).isChecked=true
                    // With a totalRow of 23, the helper is rebuilt to request 23 rows, so a single
                    // response holds every order.
                    initRefreshHelper(totalRow)
                    mRefreshHelper.autoRefresh(true)
                }
                else
                {
                    (findCachedView(R.id.rb_pager_all) as CheckBox).isChecked=false
                    // Unchecking goes back to ten rows per page and reloads, which drops the
                    // selection.
                    initRefreshHelper(10)
                    mRefreshHelper.autoRefresh(true)

                }
        }
    }

    private fun selectAllItems()
    {
        var money = "0"
        selectedIds = ""
        ordeList.forEach {
            it.isSelect = true
            // Each price is converted to a string and added to the running total, which starts at
            // "0".
            money = PriceUtils.addDecimals(money, it.price.toString())
            selectedIds += it.id.toString() + ","
        }
        // The trailing comma is removed, and an empty list leaves the string empty.
        selectedIds = if (selectedIds.isNotEmpty()) selectedIds.substring(0, selectedIds.length - 1) else selectedIds
        // The count equals the number of loaded rows, not totalRow.
        selectCount = ordeList.size

        totalMoney = money
        (findCachedView(R.id.tv_select_number) as TextView).text = selectCount.toString()
        (findCachedView(R.id.tv_totle_money)as TextView?)?.text = totalMoney

    }

    private fun clearSelection()
    {
        selectCount = 0
        totalMoney = "0.0"
        selectedIds = ""
        ordeList.forEach {
            it.isSelect = false
        }
        (findCachedView(R.id.tv_select_number) as TextView).text = selectCount.toString()
        (findCachedView(R.id.tv_totle_money)as TextView?)?.text = totalMoney
    }

    /**
     * 进行该管控页面是否需要刷新
     */
    @Subscribe
    fun notfily(text: String)
    {
        // Only this key triggers a reset and reload. Any other string is ignored.
        if (text == OrderKeys.invoiceListDataKey)
        {
            selectCount = 0
            totalMoney = "0"
            (findCachedView(R.id.tv_select_number) as TextView).text = "0"
            (findCachedView(R.id.tv_totle_money)as TextView?)?.text = "0"
            (findCachedView(R.id.rb_all)as CheckBox?)?.isChecked = false
            (findCachedView(R.id.rb_pager_all)as CheckBox?)?.isChecked = false
            initRefreshHelper(10)
            mRefreshHelper.autoRefresh(true)
        }
    }

    private fun bindAdapter(listData: List<ListBean>): RecyclerView.Adapter<out RecyclerView.ViewHolder>?
    {
        adapter.editMode = true
        ordeList = listData as ArrayList<ListBean>
        adapter.setNewData(ordeList)
        // The listener is installed again each time the helper asks for the adapter.
        adapter.setOnItemClickListener(object : OnItemClickListener
        {
            override fun onItemClick(
                    baseQuickAdapter: BaseQuickAdapter<*, *>,
                    view: View,
                    position: Int)
            {
                // Every value is rebuilt from scratch: the clicked row is toggled, then all rows
                // are counted. With ids [3,4,9] where 3 and 9 are selected, clicking position 1
                // gives a count of 3 and the ids "3,4,9".
                var money = "0"
                var count = 0
                selectedIds = ""
                val size = ordeList.size
                for (listDatum in 0 until size)
                {
                    if (position == listDatum) ordeList[listDatum].isSelect = !ordeList[listDatum].isSelect

                    if (ordeList[listDatum].isSelect)
                    {
                        count += 1
                        money = PriceUtils.addDecimals(money, ordeList[listDatum].price.toString()) //订单价格


                        selectedIds += (ordeList[listDatum].id).toString() + ","
                    }
                }
                selectedIds = if (selectedIds.isNotEmpty())
                    selectedIds.substring(0, selectedIds.length - 1)
                else selectedIds
                selectCount = count
                totalMoney = money
                (findCachedView(R.id.tv_select_number) as TextView).text = selectCount.toString()
                (findCachedView(R.id.tv_totle_money)as TextView?)?.text = totalMoney
                (findCachedView(R.id.rb_pager_all) as CheckBox).isChecked = selectCount==ordeList.size
                (findCachedView(R.id.rb_all) as CheckBox).isChecked = selectCount==totalRow
                adapter.notifyDataSetChanged()
            }

        })

        return adapter
    }

    /**
     * Builds a new helper with the given page size, replacing the previous one. It is also called
     * when the selection mode or the reset event changes the page size.
     */
    fun initRefreshHelper(pageSize: Int)
    {
        mRefreshHelper = RefreshHelper<Any>(this, object : RefreshCallback<Any>(this)
        {
            override fun getRefreshLayout() = findCachedView(R.id.refreshLayout2) as SmartRefreshLayout

            override fun getRecyclerView(): RecyclerView
            {
                (findCachedView(R.id.rv) as RecyclerView).itemAnimator.apply {
                    this as DefaultItemAnimator
                    this.supportsChangeAnimations = false
                }
                return findCachedView(R.id.rv) as RecyclerView
            }

            override fun loadData(curPageIndex: Int, pageSize: Int, isRefresh: Boolean)
            {
                fetchOrders(curPageIndex, pageSize, isRefresh)
            }

            override fun createAdapter(listData: MutableList<*>) = bindAdapter(listData as List<ListBean>)


        })
        mRefreshHelper.setPageSize(pageSize)

    }

    private fun fetchOrders(curPageIndex: Int, pageSize: Int, isRefresh: Boolean)
    {
        val params = HashMap<String, String>()
        params["page"] = "$curPageIndex"
        params["limit"] = "$pageSize"
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java).getInvoiceList(PrefKeys.getDeviceId(), PrefKeys.getToken(), params).enqueue(object : BaseResponseCallback<OrderListBean>(this)
        {
            override fun onStart()
            {
                dismissLoading()
            }

            override fun onSuccess(
                    data: OrderListBean,
                    msg: String?
            )
            {
                // totalRow is refreshed on every successful response.
                totalRow = data.totalRow
                // When select-all is active, the response rows are marked as selected before they
                // reach the helper. The adapter then shows them already checked, along with the
                // total and ids.
                if ((findCachedView(R.id.rb_all)as CheckBox?)?.isChecked == true)
                {
                    ordeList = data.list as ArrayList<ListBean>
                    selectAllItems()
                }
                mRefreshHelper.setData(data.list as ArrayList<Any?>, "", 0)



                Logger.error("可开发票的数据长度", adapter.data.toString())
                // Read after setData, so the bottom bar is hidden whenever the adapter ends up
                // holding no rows.
                val orderData = adapter.data

                if (orderData.isNullOrEmpty())
                {
                    (findCachedView(R.id.ll_bottom)as LinearLayout?)?.visibility = View.GONE
                }
                else
                {
                    (findCachedView(R.id.ll_bottom)as LinearLayout?)?.visibility = View.VISIBLE
                }

            }

        })
    }

    private var viewCache: HashMap<Int, View>? = null
    /**
     * Same lookup cache as in OrdeListActivity. Only views that are found are stored, and a
     * missing id returns null.
     */
    private fun findCachedView(id: Int): View?
    {
        if (viewCache==null)viewCache = HashMap()
        return viewCache!![id] ?: findViewById<View>(id).apply {
            if (this!=null)viewCache!![id] = this
        }
    }
}
