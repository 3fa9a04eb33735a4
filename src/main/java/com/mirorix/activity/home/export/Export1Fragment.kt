/*
 * Lets the user pick a start and end day, load all export records in that range in one request,
 * tick rows and send their ids to ExportEmailActivity. lazyLoad inflates the top and bottom views
 * before paging is set up, because loadData reads the dates from topView; it then asks
 * refreshHelper for the first load. Row taps, the select-all box and each new load keep
 * checkedCount in step with the rows' isCheck flags. The select-all box is ticked only while every
 * row is. The Next button collects the ids of ticked rows from the shared adapter.
 */
package com.mirorix.activity.home.export

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.DateUtils
import app.util.Logger
import app.util.ToastUtils
import app.util.click
import com.bigkoo.pickerview.view.TimePickerView
import com.mirorix.R
import com.mirorix.adapter.Export1Adapter
import com.mirorix.base.AbsRefreshListFragment
import com.mirorix.bean.Export1FragmentBean
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

/**
 * 导出
 */
class Export1Fragment : AbsRefreshListFragment<Export1FragmentBean>() {

    override fun lazyLoad() {

        // Must run before refresh: loadData reads tv_startTime and tv_endTime from topView, and
        // reading the lateinit field earlier throws.
        initTopView()
        initBottomView()
        setupRefresh(10)
        refreshHelper.setEnabled(true)
        refreshHelper.refresh()
    }

    companion object {
        @JvmStatic
        fun newInstance(): Export1Fragment {
            return Export1Fragment()
        }
    }

    var startPickerView: TimePickerView? = null

    var endPickerView: TimePickerView? = null

    lateinit var topView: View

    lateinit var bottomView: View
    /**
     * Number of ticked rows; it is compared with adapter.data.size to decide whether cb_all is
     * ticked.
     */
    var checkedCount = 0
    fun initBottomView() {
        bottomView = layoutInflater.inflate(R.layout.activity_home_export1_bottom, binding.flBottom, false)

        binding.flBottom.addView(bottomView)
        bottomView.findViewById<Button>(R.id.btn_next_button).click {
            // Appends "id," for each ticked row, then the trailing comma is cut: ticked ids 3 and
            // 7 give "3,7," and then "3,7".
            var ids = ""
            adapter.data.forEach {
                if(it.isCheck){
                    ids += it.id.toString() + ","
                }
            }
            // An empty string means nothing is ticked, so only a toast is shown and no screen
            // opens.
            if(ids.isEmpty()){
                ToastUtils.showToast("还未选中任何条目")
            }else{
                ids = ids.substring(0, ids.length - 1)
                    ExportEmailActivity.start(mActivity,"0",ids);
            }
        }
    }

    fun initTopView() {
        topView = layoutInflater.inflate(R.layout.activity_home_export1_top, binding.flTop, false)
        binding.flTop.addView(topView)

        // Both bounds start at today in yyyy-MM-dd, the same format the pickers write and loadData
        // sends.
        topView.findViewById<TextView>(R.id.tv_startTime).setText(DateUtils.formatCurrentDate("yyyy-MM-dd"))
        topView.findViewById<TextView>(R.id.tv_endTime).setText(DateUtils.formatCurrentDate("yyyy-MM-dd"))

        topView.findViewById<TextView>(R.id.tv_startTime).click {
            // Each picker is built on its first tap and then reused; picking a day rewrites the
            // label and flags refreshHelper, and loadData reads the label on its next run.
            if(startPickerView == null){
                startPickerView = DateUtils.createDatePicker(mActivity){ date->
                    val yearMonth = SimpleDateFormat("yyyy-MM-dd").format(Date(date.time))
                    topView.findViewById<TextView>(R.id.tv_startTime).text = yearMonth
                    refreshHelper.setNeedReload(true)
                }
            }
            // 显示选择器
            startPickerView?.show()
        }
        topView.findViewById<TextView>(R.id.tv_endTime).click {
            if(endPickerView == null){
                endPickerView = DateUtils.createDatePicker(mActivity){ date->
                    val yearMonth = SimpleDateFormat("yyyy-MM-dd").format(Date(date.time))
                    topView.findViewById<TextView>(R.id.tv_endTime).text = yearMonth
                    refreshHelper.setNeedReload(true)
                }
            }
            // 显示选择器
            endPickerView?.show()
        }
        // 全选
        topView.findViewById<CheckBox>(R.id.cb_all).setOnClickListener {
            // Copies the box's new state onto every row, then sets checkedCount to all rows or
            // none to match.
            adapter.data.forEach {
                it.isCheck = topView.findViewById<CheckBox>(R.id.cb_all).isChecked
            }
            checkedCount = if(topView.findViewById<CheckBox>(R.id.cb_all).isChecked){
                adapter.data.size
            }else{
                0
            }
            adapter.notifyDataSetChanged()


        }
    }

     /**
      * Created with the fragment and shared by createAdapter, the click handlers and the Next
      * button, so they all read the same data.
      */
     val adapter = Export1Adapter()




    /**
     * Only logs whether the fragment is visible when it resumes.
     */
    override fun onResume() {
        super.onResume()
        Logger.debug("导出界面1","onResume" + isVisible)
    }
    override fun createAdapter(list: MutableList<Export1FragmentBean>?): RecyclerView.Adapter<*> {


        adapter.headerWithEmptyEnable = true
        adapter.setNewInstance(list!!)
        // Toggles the tapped row and moves checkedCount by one; with 3 rows and 2 ticked, ticking
        // the third makes 3 == 3 and ticks cb_all.
        adapter.setOnItemClickListener { _, _, position ->
            list[position].isCheck = !list[position].isCheck
            if(list[position].isCheck){
                checkedCount += 1
            }else{
                checkedCount -= 1
            }
            topView.findViewById<CheckBox>(R.id.cb_all).isChecked = checkedCount == adapter.data.size
            adapter.notifyItemChanged(position)
        }
        return adapter
    }





    override fun loadData(page: Int, pageSize: Int, isLoadMore: Boolean) {
        // The query has no pages (its one answer is the whole range): pulling for more adds nothing.
        if (page > 1) return refreshHelper.setData(null, "数据为空", 0)
        showLoadingDialog()
        val params = HashMap<String,String>()
        params["startTime"] = topView.findViewById<TextView>(R.id.tv_startTime).text.toString()
        params["endTime"] = topView.findViewById<TextView>(R.id.tv_endTime).text.toString()

        val cancelable = RetrofitFactory.createService(ApiService::class.java)
                .queryExportActionRecords(params)
        addCancelable(cancelable)
        cancelable.enqueue(object : BaseResponseCallback<List<Export1FragmentBean>>(null) {
                    override fun onSuccess(data: List<Export1FragmentBean>?, message: String?) {
                        // New rows replace the old ones, so the count and the select-all box start
                        // over from zero before the data is set.
                        checkedCount = 0
                        topView.findViewById<CheckBox>(R.id.cb_all).isChecked = false
                        refreshHelper.setData(data, "数据为空", 0)
                    }

                    override fun onStart() {
                        dismissLoading()
                        refreshHelper.finishLoad()
                    }
                })
    }
}
