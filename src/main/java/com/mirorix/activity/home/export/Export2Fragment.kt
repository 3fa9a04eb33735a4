/*
 * Lists reimbursement records within a chosen start and end date. The user ticks entries and sends
 * the ticked ids to the email export screen. lazyLoad builds a top bar and a bottom button, then
 * starts a refresh that calls loadData. loadData reads both dates back from the top bar's text
 * fields, so the top bar has to exist before the first load. Row taps, the select-all box and each
 * successful load share checkedCount and keep the select-all box in step with it.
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
import app.util.setSafeClickListener
import com.bigkoo.pickerview.view.TimePickerView
import com.chad.library.adapter.base.listener.OnItemClickListener

import com.chad.library.adapter.base.BaseQuickAdapter
import com.mirorix.R
import com.mirorix.adapter.Export2Adapter
import com.mirorix.base.AbsRefreshListFragment
import com.mirorix.bean.Export2FragmentBean

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

class Export2Fragment : AbsRefreshListFragment<Export2FragmentBean>() {
    companion object {
        fun newInstance() = Export2Fragment()
    }

    var startTimePicker: TimePickerView? = null
    var endTimePicker: TimePickerView? = null
    lateinit var topView: View
    lateinit var buttomView: View
    /**
     * Number of ticked rows. The select-all box shows ticked only when this equals the row count,
     * and each successful load resets it to zero.
     */
    var checkedCount = 0
    /**
     * Created once with the fragment. createAdapter fills this same instance, and the button and
     * select-all handlers read its rows.
     */
    val adapter = Export2Adapter()

    /**
     * The order matters: the top bar is built before autoRefresh, because the load that
     * autoRefresh starts reads the date fields in the top bar.
     */
    override fun lazyLoad() {
        initTopView()
        initBottomView()
        setupRefresh(10)
        refreshHelper.setRefreshEnabled(true)
        refreshHelper.autoRefresh()
    }

    private fun initBottomView() {
        buttomView =
            layoutInflater.inflate(R.layout.include_horizontal_yellow_button, binding.flBottom, false)
        binding.flBottom.addView(buttomView)

        buttomView.findViewById<Button>(R.id.btn_next_button).setSafeClickListener {
            // Collects the ticked ids with a comma after each one. For example, ticked ids 3 and 7
            // give "3,7,", which is trimmed below to "3,7".
            var ids = ""
            adapter.data.forEach {
                if (it.isCheck) {
                    ids += it.reimbursementId.toString() + ","
                }
            }
            if (ids.isEmpty()) {
                ToastUtils.showToast("还未选中任何条目")
            } else {
                // drop the trailing comma
                ids = ids.substring(0, ids.length - 1)
                // The "1" is passed on as the type parameter of the email request.
                ExportEmailActivity.start(mActivity, "1", ids)
            }
        }
    }

    private fun initTopView() {
        topView = layoutInflater.inflate(R.layout.layout_export_level2_top, binding.flTop, false)
        binding.flTop.addView(topView)

        // Both dates default to today, so the first load covers a single day.
        topView.findViewById<TextView>(R.id.tv_startTime).text =
            DateUtils.formatCurrentDate("yyyy-MM-dd")
        topView.findViewById<TextView>(R.id.tv_endTime).text =
            DateUtils.formatCurrentDate("yyyy-MM-dd")
        topView.findViewById<TextView>(R.id.tv_startTime).setSafeClickListener {
            // The picker is built on the first tap and reused afterwards. A picked date is written
            // to the field as yyyy-MM-dd, and a refresh then reloads the list for the new range.
            if (startTimePicker == null) {
                startTimePicker = DateUtils.createDatePicker(mActivity) {
                    topView.findViewById<TextView>(R.id.tv_startTime).text =
                        SimpleDateFormat("yyyy-MM-dd").format(Date(it.time))
                    refreshHelper.refresh(true)
                }
            }
            startTimePicker?.show()
        }

        topView.findViewById<TextView>(R.id.tv_endTime).setSafeClickListener {
            if (endTimePicker == null) {
                endTimePicker = DateUtils.createDatePicker(mActivity) {
                    topView.findViewById<TextView>(R.id.tv_endTime).text =
                        SimpleDateFormat("yyyy-MM-dd").format(Date(it.time))
                    refreshHelper.refresh(true)
                }
            }
            endTimePicker?.show()
        }

        // Applies the box's new state to every row. The count becomes either the full row count or
        // zero, and then all rows are redrawn.
        topView.findViewById<CheckBox>(R.id.cb_all).setOnClickListener {
            adapter.data.forEach {
                it.isCheck = topView.findViewById<CheckBox>(R.id.cb_all).isChecked
            }
            if (topView.findViewById<CheckBox>(R.id.cb_all).isChecked) {
                checkedCount = adapter.data.size
            } else {
                checkedCount = 0
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.debug("导出界面2","onResume" + isVisible)
    }

    override fun createAdapter(list: MutableList<Export2FragmentBean>?): RecyclerView.Adapter<*> {
        adapter.headerWithEmptyEnable = true
        adapter.setNewInstance(list!!)
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(baseAdapter: BaseQuickAdapter<*, *>, itemView: View, position: Int) {

                // Flips the row's tick and moves the count by one. For example, with 5 rows of
                // which 4 are ticked, tapping the fifth raises the count to 5 and ticks the
                // select-all box.
                list[position].isCheck = !list[position].isCheck

                if (list[position].isCheck) {
                    checkedCount++
                } else {
                    checkedCount--
                }
                topView.findViewById<CheckBox>(R.id.cb_all).isChecked = checkedCount == adapter.data.size
                adapter.notifyItemChanged(position)
            }
        })
        return adapter
    }

    override fun loadData(page: Int, pageSize: Int, isRefresh: Boolean) {
        // The query has no pages (its one answer is the whole range): pulling for more adds nothing.
        if (page > 1) return refreshHelper.setData(null, "数据为空", 0)
        showLoadingDialog()
        val params = HashMap<String, String>()
        // The dates are sent exactly as the fields show them, in yyyy-MM-dd.
        params["startTime"] = topView.findViewById<TextView>(R.id.tv_startTime).text.toString()
        params["endTime"] = topView.findViewById<TextView>(R.id.tv_endTime).text.toString()
        val call =
            RetrofitFactory.createService(ApiService::class.java).queryExportReimbursements(params)
        addCancelable(call)
        call.enqueue(object : BaseResponseCallback<List<Export2FragmentBean>>(null) {
            // The loading dialog and the refresh indicator are closed in the callback's onStart.
            override fun onStart() {
                dismissLoading()
                refreshHelper.finishRefresh()
            }

            override fun onSuccess(data: List<Export2FragmentBean>?, msg: String?) {
                // Clears the selection state so that the count and the select-all box match the
                // freshly loaded list.
                checkedCount = 0
                topView.findViewById<CheckBox>(R.id.cb_all).isChecked = false
                refreshHelper.setData(data, "数据为空", 0)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
