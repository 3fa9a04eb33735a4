/*
 * Lets the user buy either membership packages or invoice-verification counts, choose WeChat or
 * Alipay, and pay for the selected price item. Both price lists load at start. The tab listener
 * swaps which list the shared adapter shows and which item is selectedItem. Paying submits an
 * order to the server and stores the reply in payObservable, then hands it to the WeChat SDK or to
 * Alipay's PayTask, whose result returns through payHandler. A successful payment from either
 * channel calls queryPayResult, which confirms with the server, retries on error, shows the
 * success dialog and reloads balances. Each of these steps checks that payObservable has been
 * initialized, because only submitOrder sets it.
 */
package com.mirorix.activity.user.pay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.Logger
import app.util.OrderKeys
import app.util.PrefKeys
import app.util.ToastUtils
import com.alipay.sdk.app.PayTask
import com.google.android.material.tabs.TabLayout
import com.mirorix.R
import com.mirorix.adapter.PayListHorAdapter
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.AliPayResult
import com.mirorix.bean.PayItemBean
import com.mirorix.bean.PayOrderDetails
import com.mirorix.bean.VipInfoBean
import com.mirorix.utils.dialog.PaySuccerDialog
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_user_pay.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class UserPayActivity: AbsLoadActivity() {

    companion object {
        /**
         * Starts the screen with no extras; all of its data is fetched in initViews.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, UserPayActivity::class.java))
        }
    }

    //0:购买会员,1:购买次数，与tabLayout中的的tab的顺序一致
    var tabIndex = 0

    //当前选中的项
    var selectedItem: PayItemBean? = null

    //当前的订单信息
    lateinit var payObservable: PayOrderDetails

    //查询订单结果的次数
    var payRetryCount = 0

    /**
     * Tag set on the Message that payAli posts to payHandler.
     */
    private val payMessageWhat = 1

    /**
     * 处理支付宝支付数据回来的情况
     */
    private val payHandler = object : Handler() {

        // Receives the map from PayTask.payV2, with orderNo added by payAli. The handler was built
        // on the thread that created the activity, so queryPayResult can touch views from here.
        override fun handleMessage(msg: Message) {
            @Suppress("UNCHECKED_CAST")
            val aliValue = msg.obj as Map<String, String>
            val payResult = AliPayResult(aliValue)
            // Only resultStatus "9000" leads to the server query; any other status is only logged
            // below.
            if (payResult.resultStatus == "9000") {
                //支付成功后查询一下订单状态
                queryPayResult()
            }
            Logger.debug("支付结果回调", payResult.toString())
        }
    }

    //微信支付
    val weChatPayType = "weChart"

    //阿里支付
    val aliPayType = "ali"

    /**
     * Tabs are added inside initClickListeners, so the first tab selection happens before either
     * price list has arrived and binds an empty list. The load callbacks bind the real data when
     * they return.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("购买")
        initClickListeners()
        loadVipItems()
        initRecyclerView()
        loadVipBalance()
    }

    //会员的价格数据
    var vipItems = ArrayList<PayItemBean>()

    //发票次数价格数据
    var timesItems = ArrayList<PayItemBean>()

    val payListAdapter = PayListHorAdapter()

    //支付方式选择,默认是微信支付
    var payType = weChatPayType

    private fun initRecyclerView() {
        //筹建item项之间的距离
        rv.addItemDecoration(object :RecyclerView.ItemDecoration(){
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // Adds 10px on the right of the last item only, so the scrolled list ends with a
                // gap; other items keep the default offset.
                if (parent.getChildAdapterPosition(view) == payListAdapter.data.size - 1){
                    outRect.right = 10
                }
            }
        })
        rv.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rv.adapter = payListAdapter
        // Marks only the tapped item as selected and makes it the item that submitOrder will send.
        payListAdapter.setOnItemClickListener { adapter, view, position ->
            //更新选中的状态
            for (index in 0 until payListAdapter.data.size) {
                (payListAdapter.data[index] as PayItemBean).select = index == position
            }
            selectedItem = (payListAdapter.data[position] as PayItemBean)
            // The whole list is redrawn because two items change their selected state on each tap.
            payListAdapter.notifyDataSetChanged()

        }

    }

    private fun initClickListeners() {
        // Both channels go through submitOrder, and payType is read again to pick the channel once
        // the order comes back.
        btn_pay.setOnClickListener {
            if (selectedItem == null) {
                ToastUtils.showToast("请选择充值的套餐")
                return@setOnClickListener
            }
            if (payType == aliPayType) {
                //先提交订单，拿到订单信息后再去支付
                submitOrder()
            } else if (payType == weChatPayType) {
                submitOrder()
            } else {
                ToastUtils.showToast("请选择支付方式")
            }
        }
        // Keeps payType and the two radio icons in step; the same holds for the WeChat row below.
        ll_ali_select.setOnClickListener {
            payType = aliPayType
            iv_ali_select.setImageResource(R.mipmap.ic_choose)
            iv_weixin_select.setImageResource(R.mipmap.ic_choose_circle)
        }
        ll_weixin_select.setOnClickListener {
            payType = weChatPayType
            iv_ali_select.setImageResource(R.mipmap.ic_choose_circle)
            iv_weixin_select.setImageResource(R.mipmap.ic_choose)
        }
        tabLayout.addOnTabSelectedListener(object :
            TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            // Switching tabs picks the first item of the new list, or null when that list is
            // empty, which blocks paying. It then rebinds the shared adapter. For example, with
            // timesItems of size 2, tab 1 selects timesItems[0].
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val index = tab?.position
                Logger.debug("当前选中的索引", index)
                if (index != null){
                    tabIndex = index
                }
                if (index == 1) {
                    selectedItem = if (timesItems.size > 0) timesItems[0] else null
                    tv_top_massage.text = "剩余发票核验次数"
                    bindPayItems(timesItems, false)
                } else if (index == 0) {
                    selectedItem = if (vipItems.size > 0) vipItems[0] else null
                    bindPayItems(vipItems, true)
                }
            }
        })

        // The listener is registered before the tabs are added, so adding the first tab fires
        // onTabSelected for index 0.
        tabLayout.addTab(tabLayout.newTab().setText("购买会员"))
        tabLayout.addTab(tabLayout.newTab().setText("购买次数"))
    }

    /**
     * Resets the selection flags in place so that only index 0 is selected, matching the
     * selectedItem the callers choose. An empty list is bound as it is.
     */
    private fun bindPayItems(dataList: ArrayList<PayItemBean>, isVip: Boolean) {
        //选中第一项并且，通知支付列表更改事件
        for (postion in dataList.indices) {
            if (postion == 0) {
                (dataList)[0].select = true
            } else {
                (dataList)[postion].select = false
            }
        }
        payListAdapter.setNewData(dataList)
        payListAdapter.notifyDataSetChanged()
    }

    private fun loadVipItems() {
        RetrofitFactory.createService(ApiService::class.java).getVipPrice("android").enqueue(
            object : BaseResponseCallback<ArrayList<PayItemBean>>(this) {
                // Stores the list even when the other tab is active, so switching to tab 0 later
                // can show it. The list is bound only when tab 0 is current and the list is
                // non-empty.
                override fun onSuccess(data: ArrayList<PayItemBean>, msg: String?) {
                    vipItems = data
                    if (data.size > 0 && tabIndex == 0) {
                        data[0].select = true
                        selectedItem = data[0]
                        bindPayItems(vipItems, true)
                    }
                }

                // The times-price request is chained from this callback's onStart hook instead of
                // being started in initViews.
                override fun onStart() {
                    //在付款列表结果返回出来之后在加载最后一个请求
                    loadTimesItems()
                }
            }
        )
    }

    private fun loadTimesItems() {

        // The loading dialog opened here is dismissed from this callback's onStart.
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java).getOrderPrice(
            PrefKeys.getDeviceId(),
            PrefKeys.getToken(),
            "android"
        ).enqueue(object : BaseResponseCallback<ArrayList<PayItemBean>>(this) {
            // Same rule as the VIP list: always stored, but bound only when tab 1 is current and
            // the list has items.
            override fun onSuccess(data: ArrayList<PayItemBean>, msg: String?) {
                timesItems = data
                if (data.size > 0 && tabIndex == 1) {
                    data[0].select = true
                    selectedItem = data[0]
                    bindPayItems(timesItems, false)
                }
            }

            override fun onStart() {
                dismissLoading()
            }
        })
    }

    private fun loadVipBalance() {
        //加载vip信息
        showLoadingDialog()
        // Only this call is registered with addCancelable; the other requests are enqueued without
        // it.
        val vipInfoCall = RetrofitFactory.createService(ApiService::class.java).userVipInfo
        addCancelable(vipInfoCall)
        vipInfoCall.enqueue(object :
                BaseResponseCallback<VipInfoBean>(this) {
                override fun onSuccess(data: VipInfoBean, msg: String?) {
                    tv_number.text = "核验次数：${data.balanceTimes}次"
                }

                override fun onStart() {
                    dismissLoading()
                }
            })
    }

    //向服务器提交订单接口，返回订单数据
    private fun submitOrder() {
        // A new order starts with zero query retries.
        payRetryCount = 0
        val params = HashMap<String, String>()
        if (payType == aliPayType) {
            params["platform"] = "alipay"  //支付渠道(alipay支付宝 wechat_app微信)
        } else if (payType == weChatPayType) {
            params["platform"] = "wechat_app"  //支付渠道(alipay支付宝 wechat_app微信)
        }
        // selectedItem is non-null here because the pay button returns early otherwise; the item
        // id is sent as text.
        params["priceId"] = "${selectedItem?.id}"  //商品Id
        params["orderSource"] = "3"
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java).getOrderNo(
            PrefKeys.getDeviceId(),
            PrefKeys.getToken(), params
        )
            .enqueue(object : BaseResponseCallback<PayOrderDetails>(this) {

                // Stores the order before dispatching because payAli, payByWeChat and
                // queryPayResult all read payObservable.
                override fun onSuccess(data: PayOrderDetails, msg: String?) {
                    //提交订单成功之后，跳转到具体的支付界面
                    val details = data.params
                    Logger.debug("获取的订单的信息","${details.body}")

                    //记录当前的订单信息数据
                    payObservable = data

                    if (payType == aliPayType) {
                        payAli()
                    } else if (payType == weChatPayType) {
                        payByWeChat()
                    }
                }

                override fun onStart() {
                    dismissLoading()
                }
            })
    }

    /**
     * 微信支付
     */
    private fun payByWeChat() {
        // Builds the PayReq from the server order's params, with prepayId taken from packageStr
        // and the nonce and timestamp as returned. The outcome comes back through wxPaySuccer.
        if (!::payObservable.isInitialized) return
        val appId = "YOUR_WECHAT_APP_ID" // 填应用AppId
        val api = WXAPIFactory.createWXAPI(this, null)
        api.registerApp(appId)
        val req = PayReq()
        req.appId = appId
        req.partnerId = "YOUR_WECHAT_PARTNER_ID"
        req.prepayId = payObservable.params.packageStr
        req.packageValue = "Sign=WXPay"
        req.nonceStr = payObservable.params.nonceStr
        req.timeStamp = payObservable.params.timeStamp
        req.sign = "MD5"
        api.sendReq(req)
    }

    /**
     * 阿里支付
     */
    private fun payAli() {
        if (!::payObservable.isInitialized) return
        // payV2 blocks until Alipay finishes, so it runs in a coroutine off the main thread, and
        // its result is posted to payHandler.
        GlobalScope.launch {
            val payTask = PayTask(this@UserPayActivity)
            // orderNo is added to the result map so the message carries the order it belongs to.
            val v2Info = payTask.payV2(payObservable.params.body, true).apply {
                put("orderNo", payObservable.orderNo)
            }
            val message = Message()
            message.what = payMessageWhat
            message.obj = v2Info

            payHandler.sendMessage(message)
        }
    }

    /**
     * 请求后台查询当前的订单状态
     */
    private fun queryPayResult() {
        // Queries the order stored by submitOrder. It is reached from the Alipay handler on status
        // 9000 and from wxPaySuccer on errCode 0.
        if (!::payObservable.isInitialized) return
        val params = HashMap<String, String>()
        params["orderNo"] = payObservable.orderNo
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java).queryOrder(
            PrefKeys.getDeviceId(),
            PrefKeys.getToken(), params
        )
            .enqueue(object : BaseResponseCallback<String?>(this) {

                // On a confirmed order, posts the refresh key on EventBus, shows the success
                // dialog and reloads the balance for the current tab. Tab 0 reloads the VIP info
                // and refreshes the stored count silently; tab 1 reloads the count and shows it in
                // tv_number.
                override fun onSuccess(info: String?, msg: String?) {
                    //订单已支付，通知刷新用户数据
                    EventBus.getDefault().post(OrderKeys.notifyUserDataKey)
                    showPaySuccess()
                    if (tabLayout.selectedTabPosition == 0) {
                        loadVipBalance()
                        //也需要更新剩余发票次数
                        loadBalance()
                    } else if (tabLayout.selectedTabPosition == 1) {
                        loadBalance(true)
                    }
                }

                // Used as the error path: while payRetryCount is under 3, it queries again after
                // one second instead of showing the error, and only after that does it show the
                // message. The count is reset in submitOrder and raised in onStart, so each order
                // gets a bounded number of queries.
                override fun showToast(code: String?, message: String?) {
                    //如果返回的状态错误，则每隔一段时间就平反查询一次
                    if (payRetryCount < 3) {
                        Observable.timer(1000, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                queryPayResult()
                            }
                    } else {
                        super.showToast(code, message)
                    }
                }

                override fun onStart() {
                    dismissLoading()
                    payRetryCount++
                }
            })
    }

    /**
     * 通知发票查询更新余额
     */
    private fun loadBalance(showTimes: Boolean = false) {
        //加载剩余次数
        showLoadingDialog()
        // Always saves the remaining count under remainingTimesKey, and writes it to tv_number
        // only when showTimes is true, which is the tab 1 path.
        RetrofitFactory.createService(ApiService::class.java).getTimes(
            PrefKeys.getDeviceId(),
            PrefKeys.getToken()
        )
            .enqueue(object : BaseResponseCallback<Int>(this) {
                override fun onSuccess(info: Int, msg: String?) {
                    PrefKeys.saveValue(PrefKeys.remainingTimesKey, info)
                    if (showTimes) {
                        tv_number.text = "${info}次"
                    }
                }

                override fun onStart() {
                    dismissLoading()
                }
            })
    }

    /**
     * 微信支付结果回调
     */
    @Subscribe
    fun wxPaySuccer(resp: BaseResp) {
        // Receives the BaseResp posted on the default EventBus. errCode 0 leads to the server
        // query; any other code is only logged.
        if (resp.errCode == 0) {
            queryPayResult()
        } else {
            Logger.debug("微信支付", "取消或者失败")
        }
    }


    override fun getExtraLayoutId(): Int {
        return R.layout.activity_user_pay
    }

    /**
     * 显示支付成功对话框
     */
    private fun showPaySuccess() {
        // The dialog closes itself after three seconds through a timer whose callback is delivered
        // on the main thread.
        val payDialog = PaySuccerDialog(this)
        payDialog.showPopupWindow()
        Observable.timer(3, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                payDialog.dismiss()
            }
    }
}
