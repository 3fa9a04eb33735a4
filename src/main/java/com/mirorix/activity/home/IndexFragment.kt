/*
 * Shows action records as a list in the RecyclerView rv, fetching page 1 with 10 items on
 * lazyLoad. It fetches again whenever selectDate receives an event with isNotifyAll set. The
 * camera button asks MainActivity to check permissions. An empty-state view, include_emput, is set
 * up alongside the list.
 */
package com.mirorix.activity.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.ClickUtils
import app.util.Logger
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.mirorix.MainActivity
import com.mirorix.R
import com.mirorix.adapter.AVTAdapter
import com.mirorix.base.BaseLazyFragment
import com.mirorix.bean.EventBusSelectDateBean
import com.mirorix.bean.ItemAVTBean
import kotlinx.android.synthetic.main.fragment_index.*
import org.greenrobot.eventbus.Subscribe

class IndexFragment : BaseLazyFragment() {
    companion object {
        fun newInstance(): IndexFragment {
            return IndexFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        return inflater.inflate(R.layout.fragment_index, container, false)
    }

    /**
     * Events without isNotifyAll are ignored. A reload always requests page 1 again, not the next
     * page.
     */
    @Subscribe
    fun selectDate(data: EventBusSelectDateBean) {
        if (data.isNotifyAll) {
            Logger.debug("全部界面", userVisibleHint.toString())
            loadData(1, 10);
        }
    }

    override fun lazyLoad() {
        initListeners();
        loadData(1, 10);
    }

    private fun initListeners() {

        ll_cramer.setOnClickListener {
            (mActivity as MainActivity).checkPermissions(1,  true);
        }
        // The empty-state include gets its image and text here, once, when listeners are set up.
        include_emput.findViewById<ImageView>(R.id.ivEmput).setImageResource(R.mipmap.img_default)
        include_emput.findViewById<TextView>(R.id.tvEmput).setText("这里什吗都没有")


    }

    /**
     * The call is registered with addCancelable before it is enqueued. dismissLoading is called
     * from the callback's onStart hook, not from onSuccess. Only a successful response reaches
     * showList.
     */
    private fun loadData(page: Int, limit: Int) {
        showLoadingDialog();
        val map = HashMap<String, String>();
        map["page"] = page.toString()
        map["limit"] = limit.toString()
        val call = RetrofitFactory.createService(ApiService::class.java).getActionRecordList(map)
        addCancelable(call)
        call.enqueue(object : BaseResponseCallback<ItemAVTBean>(null) {


            override fun onStart() {
                dismissLoading();
            }

            override fun onSuccess(data: ItemAVTBean, msg: String?) {
                showList(data.list)
            }
        })
    }

    /**
     * A null or empty list changes nothing, so the empty view and any earlier list stay as they
     * were. A non-empty list hides the empty view and installs a brand-new adapter each time. Item
     * taps go through ClickUtils with a 1500 argument and open ReceiptDetailsActivity with that
     * row's id as a string.
     */
    fun showList(list: MutableList<ItemAVTBean.ListBean>?) {

        if (list != null && list.size != 0) {

            include_emput.visibility = View.GONE;

            val avtAdapter = AVTAdapter();
            avtAdapter.headerWithEmptyEnable = true
            avtAdapter.setNewInstance(list)
            ClickUtils.setShakeItemClickListener(avtAdapter, OnItemClickListener { adapter, view, position ->
                ReceiptDetailsActivity.start(context!!, list[position].id.toString());
            }, 1500)
            // The layout manager is replaced together with the adapter on every non-empty load.
            rv.layoutManager = LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
            rv.adapter = avtAdapter;
        }
    }

}
