/*
 * Shows a paged list of action records for one chosen month, with a month picker in the list
 * header. lazyLoad sets up paging with page size 10 and starts a refresh. The paging helper then
 * calls loadData, which requests the selected month from getActionRecordList and passes the result
 * back through refreshHelper.setData. The selectMonth field is shared by the picker, the request
 * and the EventBus handler. Picking a month or receiving a notify-all date event reloads the list.
 */
package com.mirorix.activity.home

import android.graphics.Color
import android.view.View
import android.widget.TextView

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

import com.chad.library.adapter.base.BaseQuickAdapter
import com.mirorix.R
import com.mirorix.adapter.AVTAdapter
import com.mirorix.base.AbsRefreshListFragment
import com.mirorix.bean.EventBusSelectDateBean
import com.mirorix.bean.ItemAVTBean

import org.greenrobot.eventbus.Subscribe

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class AllFragment : AbsRefreshListFragment<ItemAVTBean.ListBean>() {
    /**
     * setupRefresh runs before refresh so the page size of 10 is configured before the first
     * request goes out.
     */
    override fun lazyLoad() {
        setupRefresh(10)
        refreshHelper.refresh(true)
    }

    /**
     * 月份选择器
     */
    var pickerView: TimePickerView?=null
    /**
     * 选中的月份
     */
    var selectMonth="${SimpleDateFormat("yyyy-MM").format(Date())}"

    /**
     * EventBus handler: a date event flagged notify-all reloads this list with the current
     * selectMonth, and other events are ignored.
     */
    @Subscribe
    fun selectDate(data: EventBusSelectDateBean) {
        if(data.isNotifyAll()&&refreshHelper!=null){
            Logger.debug("全部界面",userVisibleHint.toString())
            refreshHelper.reload(true)
        }
    }

    override fun createAdapter(list: MutableList<ItemAVTBean.ListBean>?): RecyclerView.Adapter<*> {
        val adapter = AVTAdapter()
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

        adapter.setNewInstance(list!!)

        // Taps go through ClickUtils with a 1500 ms argument. The row is looked up in the list
        // passed to this method, and its id opens ReceiptDetailsActivity.
        ClickUtils.setShakeItemClickListener(adapter, object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                ReceiptDetailsActivity.start(context!!, list[position].id.toString())
            }
        }, 1500L)


       return adapter
    }

    override fun loadData(page: Int, limit: Int, isRefresh: Boolean) {
        showLoadingDialog()
        // The selected month goes into both startTime and endTime, so each request covers a single
        // yyyy-MM month, e.g. page 1 with limit 10.
        val map= HashMap<String,String>()
        map["page"]=page.toString()
        map["limit"]=limit.toString()
        map["startTime"]= selectMonth
        map["endTime"]= selectMonth

        val call= RetrofitFactory.createService(ApiService::class.java).getActionRecordList(map)

        // The call is registered with addCancelable before it is enqueued. The callback's onStart
        // hides the loading dialog and ends the refresh indicator. onSuccess gives the helper the
        // returned list, the empty-state text and 0.
        addCancelable(call)
        call.enqueue(object : BaseResponseCallback<ItemAVTBean>(null){
            override fun onStart() {
                dismissLoading()
                refreshHelper.finishRefresh()
            }
            override fun onSuccess(data: ItemAVTBean, msg: String?) {
                refreshHelper.setData(data.list, "数据为空", 0)
            }
        })

    }


    /**
     * 显示日期选择器
     */
    fun showDatePicker(textView: TextView) {
        // The picker is built once and cached, so its listener keeps the TextView from the first
        // call. Later calls only show the same picker again.
        if (pickerView == null) {
            val now = Calendar.getInstance()
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
            // Month index 0 is January because Calendar months are zero-based. The range ends at
            // today's year, month and day.
            start.set(2020, 0, 1)
            end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DATE))
            val builder = TimePickerBuilder(mActivity, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date?, v: View?) {
                    // The chosen date is reduced to yyyy-MM, written into the header text and used
                    // for a reload.
                    selectMonth=SimpleDateFormat("yyyy-MM").format(Date(date!!.time))
                    textView.text=selectMonth
                    refreshHelper.reload(true)

                }
            })
            builder.isCyclic(false)
            builder.setLabel("年", "月", "", "", "", "")
            builder.setRangDate(start, end)
            builder.isCenterLabel(false)
            builder.isDialog(false)
            builder.setDividerColor(Color.parseColor("#999999"))
            builder.setDate(now)
            // Only the first two flags are true, so the picker shows just the year and month
            // columns.
            builder.setType(booleanArrayOf(true, true, false, false, false, false))
            pickerView = builder.build()
        }
        pickerView?.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        fun create(): AllFragment {
            return AllFragment()
        }
    }
}
