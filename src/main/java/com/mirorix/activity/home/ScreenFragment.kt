/*
 * Shows a paged list of action records for one month, with a header that opens a year-month picker
 * and an optional type filter set from outside. The base class calls lazyLoad, then createAdapter
 * and loadData. Each load sends the current yearMonth and type to getActionRecordList and hands
 * the result list to refreshHelper. The picker, setType and the EventBus selectDate handler change
 * shared state or flag refreshHelper, and the next loadData reads the new values. Tapping a row
 * opens ReceiptDetailsActivity with that row's id.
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

class ScreenFragment : AbsRefreshListFragment<ItemAVTBean.ListBean>() {

    /**
     * Empty means no filter: loadData leaves the type parameter out of the request.
     */
    private var type: String = ""

    /**
     * Starts as the current month in yyyy-MM; the picker overwrites it, and loadData sends it as
     * both bounds.
     */
    var yearMonth: String = SimpleDateFormat("yyyy-MM").format(Date())

    /**
     * Built on the first header tap and kept, so later taps reuse the same picker and its
     * callback.
     */
    private var pickerView: TimePickerView? = null

    override fun lazyLoad() {
        setupRefresh(10)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ScreenFragment {
            return ScreenFragment()
        }
    }

    override fun createAdapter(list: MutableList<ItemAVTBean.ListBean>?): RecyclerView.Adapter<*> {
        val adapter = AVTAdapter()
        adapter.notifyDataSetChanged()
        // 初始化
        adapter.headerWithEmptyEnable = true
        // A tap anywhere on the header looks up select_date and opens the picker, which writes the
        // chosen month into that view.
        val headView = View.inflate(
            mActivity,
            R.layout.activity_transaction_classification_head,
            null
        )
        headView.setOnClickListener {
            val tvSelectDate = headView.findViewById<TextView>(R.id.select_date)
            showDatePicker(tvSelectDate)
        }
        adapter.addHeaderView(headView)
        // list!! throws if the base class passes null; the row click below indexes this same list
        // by position.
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
        // Both bounds get the same yyyy-MM string, so one month is queried, and a new pick
        // replaces both at once.
        params["startTime"] = yearMonth
        params["endTime"] = yearMonth
        if (type.isNotEmpty()) {
            params["type"] = type
        }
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
        // Acts only on events flagged isNotifyAll, and only once refreshHelper exists; the log
        // records whether the fragment was visible to the user.
        if (data.isNotifyAll && refreshHelper != null) {
            Logger.debug("筛选界面", "$userVisibleHint")
            refreshHelper.setNeedReload(true)
        }
    }


    /**
     * Stores the filter and flags refreshHelper; the new value reaches the server only on the next
     * loadData.
     */
    fun setType(type: String) {
        this.type = type
        refreshHelper.setNeedReload(true)
    }

    private fun showDatePicker(tvSelectDate: TextView) {
        if (pickerView == null) {
            val selectedDate = Calendar.getInstance()//系统当前时间

            val startDate = Calendar.getInstance()
            val endDate = Calendar.getInstance()
            // Calendar.set(year, month, day) uses a zero-based month, so 0 is January and the
            // range opens on the first of that month.
            startDate[2020, 0] = 1
            // Re-setting year, month and day to their own values keeps endDate at today, so no
            // later day can be picked.
            endDate[endDate[Calendar.YEAR], endDate[Calendar.MONTH]] = endDate[Calendar.DATE]
            //时间选择器
            val pvTime = TimePickerBuilder(mActivity, OnTimeSelectListener { date, _ ->
                //选中事件回调
                val yearMonth = SimpleDateFormat("yyyy-MM").format(Date(date.time))
                // Assigns the property, not the local of the same name, so loadData sees the new
                // month.
                this.yearMonth = yearMonth
                tvSelectDate.setText(yearMonth)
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
