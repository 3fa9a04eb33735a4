/*
 * Shows the details of one duplicate-invoice record, identified by actionRecordId. Every onResume
 * calls loadRepeatDetails, whose reply goes to showDetails. showDetails adds rows to ll_details
 * through InvoiceRowBuilder and binds the reimbursement details to a fresh ReceiptBXRepatAdapter.
 * Tapping tv_repeat folds or unfolds that list with an animation and swaps the arrow icon to
 * match.
 */
package com.mirorix.activity.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.InvoiceRowBuilder
import com.mirorix.R
import com.mirorix.adapter.ReceiptBXRepatAdapter
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.ReceipleBXRepeatDetailsBean

/**
 * 重复发票详情
 */
class ReceipleBXRepeatDetailsActivity : AbsLoadActivity() {
    private var actionRecordId = ""
    companion object {
        fun start(context: Context, actionRecordId: String) {
            val intent = Intent(context, ReceipleBXRepeatDetailsActivity::class.java)
                .apply {
                    putExtra("actionRecordId", actionRecordId)
                }
            context.startActivity(intent)
        }
    }
    override fun getExtraLayoutId(): Int {
        return R.layout.activity_receiple_bx_repeat_details
    }

    override fun initViews(savedInstanceState: Bundle?) {
        mBinding.titleBar.setMidTitle("")
        // The string template turns a missing extra into the text "null".
        actionRecordId = "${intent.getStringExtra("actionRecordId")}"

        // The list's current visibility picks the direction; a recycler in the GONE state matches
        // neither branch, so the tap does nothing.
        findViewById<TextView>(R.id.tv_repeat).setOnClickListener {
            if(findViewById<RecyclerView>(R.id.recycler).visibility == View.VISIBLE) {
                collapseList()
                findViewById<TextView>(R.id.tv_repeat).setCompoundDrawablesWithIntrinsicBounds(null,null,resources.getDrawable(R.mipmap.icon_arrow_down),null)
            } else if((findViewById<RecyclerView>(R.id.recycler).visibility == View.INVISIBLE)) {
                expandList()
                findViewById<TextView>(R.id.tv_repeat).setCompoundDrawablesWithIntrinsicBounds(null,null,resources.getDrawable(R.mipmap.icon_arrow_up),null)
            }
        }
    }

    /**
     * Loading here rather than in initViews refreshes the record each time the screen returns to
     * the foreground.
     */
    override fun onResume() {
        super.onResume()
        loadRepeatDetails()
    }

    public fun loadRepeatDetails() {
        showLoadingDialog()
        val params = HashMap<String, String>()
        params["actionRecordId"] = actionRecordId
        RetrofitFactory
            .createService(ApiService::class.java)
            .getDuplicateReimbursementDetails(params)
            .enqueue(object : BaseResponseCallback<ReceipleBXRepeatDetailsBean>(this) {
                override fun onStart() {
                    dismissLoading()
                }

                override fun onSuccess(data: ReceipleBXRepeatDetailsBean, msg: String?) {
                    showDetails(data)
                }
            })
    }

    /**
     * The recycler stays VISIBLE while the collapse runs and becomes INVISIBLE only in
     * onAnimationEnd, so a tap during the animation still sees VISIBLE and starts the collapse
     * again. clearAnimation stops any running animation before the new one starts.
     */
    fun collapseList() {
        val collapseAnimation = AnimationUtils.loadAnimation(this, R.anim.list_collapse)
        collapseAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                findViewById<RecyclerView>(R.id.recycler).visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

        })
        findViewById<RecyclerView>(R.id.recycler).clearAnimation()
        findViewById<RecyclerView>(R.id.recycler).startAnimation(collapseAnimation)
    }

    /**
     * Mirror of collapseList: the recycler becomes VISIBLE only when list_expand ends.
     */
    fun expandList() {
        var expandAnimation = AnimationUtils.loadAnimation(this, R.anim.list_expand)
        expandAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
            }

            override fun onAnimationEnd(p0: Animation?) {
                findViewById<RecyclerView>(R.id.recycler).visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(p0: Animation?) {
            }

        })
        findViewById<RecyclerView>(R.id.recycler).clearAnimation()
        findViewById<RecyclerView>(R.id.recycler).startAnimation(expandAnimation)
    }

    /**
     * A new adapter is created on every call, so each reload replaces the list contents instead of
     * merging them. The rows in ll_details are built by InvoiceRowBuilder from the whole record.
     */
    private fun showDetails(data: ReceipleBXRepeatDetailsBean) {
        InvoiceRowBuilder.addRepeatDetailRows(this.findViewById(R.id.ll_details), data)

        val adapter = ReceiptBXRepatAdapter()
        val dataList = data.reimbursementDetails

        adapter.setNewInstance(dataList)
        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        adapter.notifyDataSetChanged()
    }
}
