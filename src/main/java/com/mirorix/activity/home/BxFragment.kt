/*
 * Shows a paged list of reimbursements for one month, with a month-picker header and a search bar.
 * lazyLoad builds the RefreshHelper, starts a refresh and wires the search bar. The helper calls
 * back into loadPage and createAdapter. selectMonth is shared by the picker, the request and the
 * search bar: a picked month reloads this list and is also passed to BXSearchActivity. An EventBus
 * date event can reload the list only when it targets BxFragment. All views are looked up in the
 * fragment_bx_list layout through requireView.
 */
package com.mirorix.activity.home

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.ClickUtils
import app.util.Logger
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.chad.library.adapter.base.listener.OnItemClickListener
import lib.common.refresh.RefreshCallback
import lib.common.refresh.RefreshHelper

import com.chad.library.adapter.base.BaseQuickAdapter
import com.mirorix.R
import com.mirorix.adapter.BXAdapter
import com.mirorix.base.BaseLazyFragment
import com.mirorix.bean.EventBusSelectDateBean
import com.mirorix.bean.ItemBXBean

import org.greenrobot.eventbus.Subscribe

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * 报销列表界面
 */
open class BxFragment : BaseLazyFragment() {

    /**
     * setupRefresh must come first, because it assigns the lateinit mRefreshHelper that refresh
     * and later reloads use.
     */
    override fun lazyLoad() {
        setupRefresh(10)
        mRefreshHelper.refresh(true)

        //搜索栏
        requireView().findViewById<LinearLayout>(R.id.ll_search).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                BXSearchActivity.start(mActivity,selectMonth)
            }
        })

    }

    lateinit var mRefreshHelper: RefreshHelper<ItemBXBean.ListBean>

    /**
     * 设置刷新
     */
    fun setupRefresh(pageSize: Int) {
        // Every lookup goes through requireView, so the helper works only while this fragment's
        // view exists. That view must contain refreshLayout2 and rv.
        mRefreshHelper = RefreshHelper<ItemBXBean.ListBean>(
                mActivity,
                object : RefreshCallback<ItemBXBean.ListBean>(mActivity) {

                    override fun getRefreshLayout(): View {
                        return requireView().findViewById(R.id.refreshLayout2)
                    }

                    override fun getRecyclerView(): RecyclerView {
                        // Change animations are disabled so updated rows don't cross-fade. This
                        // requires rv's animator to be a DefaultItemAnimator.
                        val itemAnimator = requireView().findViewById<RecyclerView>(R.id.rv).itemAnimator
                        val defaultItemAnimator = itemAnimator as DefaultItemAnimator
                        defaultItemAnimator.setSupportsChangeAnimations(false)
                        return requireView().findViewById(R.id.rv)
                    }

                    override fun loadData(page: Int, limit: Int, isRefresh: Boolean) {
                        loadPage(page,limit,isRefresh)
                    }

                    override fun createAdapter(listData: List<*>): RecyclerView.Adapter<*> {
                        return this@BxFragment.createAdapter(listData as ArrayList<ItemBXBean.ListBean>)
                    }

                })

        mRefreshHelper.start(pageSize)
    }



    /**
     * The inflated layout must provide ll_search, refreshLayout2 and rv for the lookups in
     * lazyLoad and setupRefresh.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bx_list, container, false)
    }

    /**
     * 月份选择器
     */
    var pickerView: TimePickerView?=null
    /**
     * 选中的月份
     */
    var selectMonth="${SimpleDateFormat("yyyy-MM").format(Date())}"

    fun createAdapter(list: ArrayList<ItemBXBean.ListBean>): RecyclerView.Adapter<*> {
        val adapter = BXAdapter()
        // headerWithEmptyEnable keeps the month header visible when the list is empty, so a
        // different month can still be picked.
        adapter.headerWithEmptyEnable = true

        //选日期布局
        val headView = View.inflate(mActivity, R.layout.header_select_date, null)

        //日期选择器
        headView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                val tvDate = headView.findViewById<TextView>(R.id.select_date)
                showDatePicker(tvDate)
            }
        })

        adapter.addHeaderView(headView)

        adapter.setNewInstance(list)

        // The tapped item is taken from the adapter. Its reimbursementId opens
        // ReceipleBXDetailsActivity, with true as the third argument.
        ClickUtils.setShakeItemClickListener(adapter, object :OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val data=adapter.getItem(position) as ItemBXBean.ListBean
                ReceipleBXDetailsActivity.start(mActivity,data.reimbursementId.toString(),true)
            }

        })
        return adapter
    }


    /**
     * 加载页数
     */
    fun loadPage(page: Int, limit: Int, isRefresh: Boolean) {
        // The request sends page, limit and selectMonth as both startTime and endTime, so it
        // covers one yyyy-MM month. There is no search condition here, unlike the search screen.
        val map = HashMap<String, String>()
        map.put("page", page.toString())
        map.put("limit", limit.toString())
        map.put("startTime", selectMonth)
        map.put("endTime", selectMonth)


        showLoadingDialog()
        // onStart hides the loading dialog. onSuccess passes the list to the helper along with the
        // empty-state text and 0.
        RetrofitFactory.createService(ApiService::class.java).getReimbursementList(map)
                .enqueue(object : BaseResponseCallback<ItemBXBean>(mActivity) {
                    override fun onStart() {
                        dismissLoading()
                    }

                    override fun onSuccess(data: ItemBXBean, msg: String?) {
                        mRefreshHelper.setData(data.list, "数据为空", 0)
                    }
                })
    }


    /**
     * 显示日期选择器
     */
    fun showDatePicker(textView: TextView) {
        // The picker is cached after its first build, so its listener keeps writing to the first
        // TextView it was given.
        if (pickerView == null) {
            val now = Calendar.getInstance()
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
            // Month index 0 is January because Calendar months are zero-based. Only the year and
            // month columns are enabled, and the range ends today.
            start.set(2020, 0, 1)
            end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE))
            val builder = TimePickerBuilder(mActivity, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date?, v: View?) {
                    // The selection becomes a yyyy-MM string, which updates the header and drives
                    // the next reload.
                    selectMonth=SimpleDateFormat("yyyy-MM").format(Date(date!!.time))
                    textView.text=selectMonth
                    mRefreshHelper.reload(true)

                }
            })
            builder.isCyclic(false)
            builder.setLabel("年", "月", "", "", "", "")
            builder.setRangDate(start, end)
            builder.isCenterLabel(false)
            builder.isDialog(false)
            builder.setDividerColor(Color.parseColor("#999999"))
            builder.setDate(now)
            builder.setType(booleanArrayOf(true, true, false, false, false, false))
            pickerView = builder.build()
        }
        pickerView?.show()
    }

    @Subscribe
    fun selectDate(data: EventBusSelectDateBean) {
        // The event must be notify-all and its clazz must equal exactly BxFragment::class.java.
        // The comparison is against that literal class, so subclass instances react to the same
        // events.
        if(data.isNotifyAll()&&data.clazz==BxFragment::class.java){
            Logger.debug("报销列表",userVisibleHint.toString())
            mRefreshHelper.reload(true)
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
    companion object {
        fun create(): BxFragment {
            return BxFragment()
        }
    }

}
