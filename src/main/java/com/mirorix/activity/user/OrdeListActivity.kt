/*
 * Shows a paged, pull-to-refresh list of the user's orders, with a title-bar action that opens
 * OrderInvoiceListActivity. initViews builds a RefreshHelper whose callback supplies the refresh
 * layout and RecyclerView, loads each page through fetchOrders and builds the adapter through
 * bindAdapter. fetchOrders sends the page index and size along with the device id and token, then
 * passes the returned list back to the helper through setData. Views are looked up through
 * findCachedView, which remembers each view it finds.
 */
package com.mirorix.activity.user

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import lib.common.refresh.RefreshCallback
import lib.common.refresh.RefreshHelper
import app.util.PrefKeys
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.mirorix.R
import com.mirorix.adapter.OrdeListAdapter
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.OrderListBean
import com.mirorix.bean.OrderListBean.ListBean

/**
 * 订单列表
 */
class OrdeListActivity : AbsLoadActivity()
{
    /**
     * A single adapter instance is kept for the activity's lifetime, and bindAdapter only replaces
     * its data.
     */
    private val adapter = OrdeListAdapter()
    /**
     * It is assigned in initRefreshHelper, which must run before autoRefresh is called.
     */
    lateinit var mRefreshHelper: RefreshHelper<Any>
    private var orderList: ArrayList<ListBean> = ArrayList()

    companion object
    {
        fun start(context: Context)
        {
            context.startActivity(Intent(context, OrdeListActivity::class.java))
        }
    }


    override fun getExtraLayoutId() = R.layout.activity_order_list_def

    override fun initViews(savedInstanceState: Bundle?)
    {
        binding.titleLayout.setMidTitle("订单列表")
        binding.titleLayout.setRightTitle("开发票")
        binding.titleLayout.setRightFraClickListener {

            OrderInvoiceListActivity.start(this)
        }
        // The page size of 10 is stored in the helper and comes back through loadData as the
        // "limit" request parameter.
        initRefreshHelper(10)
        // This starts the first load, which the helper routes through loadData into fetchOrders.
        mRefreshHelper.autoRefresh(true)
    }

    private fun bindAdapter(listData: List<ListBean>): RecyclerView.Adapter<out RecyclerView.ViewHolder>?
    {
        // The helper's list is kept as orderList and set on the adapter. The cast only succeeds
        // when the helper passes an ArrayList.
        orderList = listData as ArrayList<ListBean>

        adapter.setNewData(orderList)
        return adapter
    }

    private fun initRefreshHelper(pageSize: Int)
    {
        mRefreshHelper = RefreshHelper<Any>(this, object : RefreshCallback<Any>(this)
        {
            override fun getRefreshLayout() = findCachedView(R.id.refreshLayout2) as SmartRefreshLayout

            override fun getRecyclerView(): RecyclerView
            {
                (findCachedView(R.id.rv) as RecyclerView).itemAnimator.apply {
                    this as DefaultItemAnimator
                    // Change animations are turned off, so updated items redraw in place without a
                    // cross-fade.
                    this.supportsChangeAnimations = false
                }
                return findCachedView(R.id.rv) as RecyclerView
            }

            override fun loadData(curPageIndex: Int, pageSize: Int, isRefresh: Boolean)
            {
                fetchOrders(curPageIndex, pageSize, isRefresh)
            }

            // This narrows the helper's untyped list to ListBean before it reaches bindAdapter.
            override fun createAdapter(listData: MutableList<*>) = bindAdapter(listData as List<OrderListBean.ListBean>)
        })
        mRefreshHelper.setPageSize(pageSize)

    }

    private fun fetchOrders(curPageIndex: Int, pageSize: Int, isRefresh: Boolean)
    {
        val params = HashMap<String, String>()
        params["page"] = "$curPageIndex"
        params["limit"] = "$pageSize"
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java).getOrderList(PrefKeys.getDeviceId(), PrefKeys.getToken(), params).enqueue(object : BaseResponseCallback<OrderListBean>(this)
        {
            override fun onStart()
            {
                // The loading dialog shown before the request is closed as soon as the callback
                // reports that the call has started.
                dismissLoading()
            }

            override fun onSuccess(
                    data: OrderListBean,
                    msg: String?
            )
            {
                // Only a successful response reaches the helper here, because no failure handler
                // is overridden in this callback.
                mRefreshHelper.setData(data.list as ArrayList<Any?>, "", 0)
            }

        })
    }

    private var viewCache: HashMap<Int, View>? = null
    /**
     * The map is created on the first call. A view is stored only when findViewById finds it, so
     * an id that is absent is looked up again on each call and returns null.
     */
    private fun findCachedView(id: Int): View?
    {
        if (viewCache==null)viewCache = HashMap()
        return viewCache!![id] ?: findViewById<View>(id).apply {
            if (this!=null)viewCache!![id] = this
        }
    }
}
