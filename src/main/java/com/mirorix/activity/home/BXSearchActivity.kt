/*
 * Searches reimbursements within the month passed in through the "selectTime" extra, filtered by
 * the text in the search box. initViews reads the month, binds the back, search, text and keyboard
 * listeners, then builds the RefreshHelper. The helper's callback routes page loads to loadPage
 * and adapter creation to createAdapter. loadPage reads the search text at request time, so each
 * reload uses whatever is typed at that moment. Starting the screen goes through Factory.start,
 * which puts the month into the intent.
 */
package com.mirorix.activity.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.ClickUtils
import com.chad.library.adapter.base.listener.OnItemClickListener
import lib.common.refresh.RefreshCallback
import lib.common.refresh.RefreshHelper

import com.chad.library.adapter.base.BaseQuickAdapter
import com.mirorix.R
import com.mirorix.adapter.BXAdapter
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.ItemBXBean

import java.util.ArrayList
import java.util.HashMap

/**
 * 报销搜索 activity
 */
class BXSearchActivity : AbsLoadActivity() {
    override fun getExtraLayoutId(): Int {
        return R.layout.activity_bxsearch
    }

    override fun initViews(savedInstanceState: Bundle?) {
        mBaseBinding.titleView.visibility=View.GONE
        // Concatenating with an empty string always gives a non-null String, so a missing extra
        // arrives here as the text "null".
        selectTime= intent.getStringExtra("selectTime")+""
        bindListeners()
        findViewById<EditText>(R.id.et_search).requestFocus()
        // This runs last, after selectTime is read. The listeners bound above use the lateinit
        // mRefreshHelper, which is assigned only inside setupRefresh.
        setupRefresh(10)
    }

    private var selectTime=""

    /**
     * 绑定监听
     */
    fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.tv_search).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The query is not captured here; loadPage reads the EditText when the request is
                // built.
                mRefreshHelper.reload(true)
            }
        })

        //输入框的监听
        findViewById<EditText>(R.id.et_search).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // The search button is enabled only while the box holds at least one character.
                // Clearing the text disables it.
                findViewById<TextView>(R.id.tv_search).isEnabled = !s.isNullOrEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        //回车事件
        findViewById<EditText>(R.id.et_search).setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                //修改回车键功能
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    mRefreshHelper.reload(true)
                    return true
                }
                return false
            }

        })
    }
    /**
     * 列表刷新帮助类
     */
    private lateinit var mRefreshHelper: RefreshHelper<ItemBXBean.ListBean>
    /**
     * The adapter's own data backs the list. On a tap, the item at that adapter position supplies
     * reimbursementId, which is passed with true to ReceipleBXDetailsActivity.
     */
    fun createAdapter(list: ArrayList<ItemBXBean.ListBean>): RecyclerView.Adapter<*> {
        val adapter = BXAdapter()
        adapter.setNewInstance(list)
        ClickUtils.setShakeItemClickListener(adapter, object :OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                val data=adapter.getItem(position) as ItemBXBean.ListBean
                ReceipleBXDetailsActivity.start(this@BXSearchActivity,data.reimbursementId.toString(),true)
            }

        })

        return adapter
    }


    /**
     * 设置刷新
     */
    fun setupRefresh(pageSize: Int) {
        // The callback ties the helper to refreshLayout2 and rv, sends page requests to loadPage,
        // and builds the adapter through this activity's createAdapter.
        mRefreshHelper = RefreshHelper<ItemBXBean.ListBean>(this, object : RefreshCallback<ItemBXBean.ListBean>(this) {
            override fun getRefreshLayout(): View {
                return findViewById(R.id.refreshLayout2)
            }

            override fun getRecyclerView(): RecyclerView {
                val itemAnimator = findViewById<RecyclerView>(R.id.rv).itemAnimator
                // Turning off change animations stops rows from cross-fading when they are updated
                // in place. The cast requires rv to use a DefaultItemAnimator.
                val defaultItemAnimator = itemAnimator as DefaultItemAnimator
                defaultItemAnimator.setSupportsChangeAnimations(false)
                return findViewById<RecyclerView>(R.id.rv);
            }

            override fun loadData(page: Int, limit: Int, isRefresh: Boolean) {
                loadPage(page,limit,isRefresh)
            }

            override fun createAdapter(listData: List<*>): RecyclerView.Adapter<*> {
                // The helper hands over List<*>, which is cast to ArrayList to match
                // createAdapter's parameter.
                return this@BXSearchActivity.createAdapter((listData as ArrayList<ItemBXBean.ListBean>))
            }

        })
        mRefreshHelper.start(pageSize)
    }


    /**
     * 加载页数
     */
    private fun loadPage(page: Int, limit: Int, isRefresh: Boolean) {
        // The request sends page, limit, the same month as start and end, and the typed text as
        // "condition". An example is page 2, limit 10.
        val map = HashMap<String, String>()
        map.put("page", page.toString())
        map.put("limit", limit.toString())
        map.put("startTime", selectTime)
        map.put("endTime", selectTime)
        map.put("condition", findViewById<EditText>(R.id.et_search).text.toString())

        showLoadingDialog()
        // onStart hides the loading dialog. onSuccess gives the list to the helper with the
        // empty-state text and 0.
        RetrofitFactory.createService(ApiService::class.java).getReimbursementList(map)
                .enqueue(object : BaseResponseCallback<ItemBXBean>(this@BXSearchActivity) {
                    override fun onStart() {
                        dismissLoading()
                    }

                    override fun onSuccess(data: ItemBXBean, msg: String?) {
                        mRefreshHelper.setData(data.list, "数据为空", 0)
                    }
                })
    }


    companion object Factory{
        /**
         * Callers must pass the month here, because initViews reads it back from the "selectTime"
         * extra.
         */
        fun start(context: Context,selectTime:String) {
            val intent = Intent(context, BXSearchActivity::class.java)
            intent.putExtra("selectTime",selectTime)
            context.startActivity(intent)
        }
    }
}
