/*
 * Lists action records for one month, restricted to a fixed set of type codes, with a header that
 * opens a year-month picker. lazyLoad sets up paging and enables refreshHelper. The base class
 * then uses createAdapter and loadData, which posts page, limit, the month and the codes to
 * getActionRecordList and passes the result list to refreshHelper. Choosing a month in the picker,
 * or an EventBus selectDate event flagged isNotifyAll, flags refreshHelper, and the next load
 * reads the updated yearMonth. Tapping a row opens ReceiptDetailsActivity with its id.
 */
package com.mirorix.activity.home

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.Logger
import app.util.itemClick
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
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

class VATFragment : AbsRefreshListFragment<ItemAVTBean.ListBean>() {


    override fun lazyLoad() {
        setupRefresh(10)
        refreshHelper.setEnabled(true)
    }

    override fun createAdapter(list: MutableList<ItemAVTBean.ListBean>?): RecyclerView.Adapter<*> {
        val adapter: BaseQuickAdapter<ItemAVTBean.ListBean, BaseViewHolder> = AVTAdapter()
        // 初始化
        adapter.headerWithEmptyEnable = true
        val headView = View.inflate(
            mActivity,
            R.layout.activity_transaction_classification_head,
            null
        )
        // findViewById runs on each tap, but the picker is built once, so only the view passed on
        // the first tap is captured by its callback.
        headView.setOnClickListener {
            val tvSelectDate = headView.findViewById<TextView>(R.id.select_date)
            showDatePicker(tvSelectDate)
        }
        adapter.addHeaderView(headView)
        // list!! throws on null; the row click reads ids from this same list by position.
        adapter.setNewInstance(list!!)
        adapter.itemClick(OnItemClickListener { _, _, position ->
                ReceiptDetailsActivity.start(
                    context!!,
                    list[position].id.toString()
                )
            })
        return adapter
    }


    override fun loadData(page: Int, pageSize: Int, isLoadMore: Boolean) {
        showLoadingDialog()
        val params = HashMap<String, String>()
        params["page"] = page.toString()
        params["limit"] = pageSize.toString()
        // The same string goes on both bounds, so one month is asked for; a day picked mid-month
        // still sends only its yyyy-MM.
        params["startTime"] = yearMonth
        params["endTime"] = yearMonth
        // This parameter is set unconditionally, so every request carries these comma-joined
        // codes.
        params["type"] = "01,04,10,11"
        val cancelable = RetrofitFactory.createService(ApiService::class.java)
            .getActionRecordList(params)
        addCancelable(cancelable)
        cancelable.enqueue(object : BaseResponseCallback<ItemAVTBean>(null) {
            override fun onSuccess(data: ItemAVTBean, message: String?) {
                refreshHelper.setData(data.list, "数据为空", 0)
            }

            override fun onStart() {
                dismissLoading()
                refreshHelper.finishLoad()
            }
        })
    }


    @Subscribe
    fun selectDate(data: EventBusSelectDateBean) {
        // Ignores events not flagged isNotifyAll, and events that arrive before refreshHelper is
        // set.
        if (data.isNotifyAll && refreshHelper != null) {
            Logger.debug("专用发票", "$userVisibleHint")
            refreshHelper.setNeedReload(true)
        }
    }

    /**
     * Starts as the current month in yyyy-MM; it is declared below the methods but is still set
     * when the fragment is constructed.
     */
    var yearMonth: String = SimpleDateFormat("yyyy-MM").format(Date())

    private var pickerView: TimePickerView? = null
    /**
     * Builds the picker on first use, limited to days from startDate up to today, and shows it;
     * later calls only show it.
     */
    private fun showDatePicker(tvSelectDate: TextView) {
        if (pickerView == null) {
            val selectedDate = Calendar.getInstance()//系统当前时间

            val startDate = Calendar.getInstance()
            val endDate = Calendar.getInstance()
            // With a zero-based month, 0 means January, so startDate becomes the first of January
            // of that year.
            startDate[2020, 0] = 1
            // Setting endDate's own year, month and day leaves it at today, the last selectable
            // day.
            endDate[endDate[Calendar.YEAR], endDate[Calendar.MONTH]] = endDate[Calendar.DATE]
            //时间选择器
            val pvTime = TimePickerBuilder(mActivity, OnTimeSelectListener { date, _ ->
                //选中事件回调
                val yearMonth = SimpleDateFormat("yyyy-MM").format(Date(date.time))
                // this.yearMonth targets the property that loadData reads; the local of the same
                // name only feeds it.
                this.yearMonth = yearMonth
                tvSelectDate.text = yearMonth
                refreshHelper.setNeedReload(true)
            })

                .setType(booleanArrayOf(true, true, true, true, true, true))//是否显示年月日时分秒
                .isCyclic(false)
                .setLabel("年", "月", "", "", "", "")//设置单位
                .isCenterLabel(false)
                .isDialog(false)
                .setDividerColor(Color.parseColor("#999999"))
                .setRangDate(startDate, endDate)//设置起止日期
                .setDate(selectedDate)

                .setType(booleanArrayOf(true, true, false, false, false, false))//只显示年月
                .build()

            this.pickerView = pvTime
        }
        // 显示选择器
        pickerView?.show()

    }


}
