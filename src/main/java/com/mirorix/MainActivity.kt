/*
 * MainActivity hosts three fragment pages in a ViewPager under a bottom bar of image tabs, and
 * runs a capture flow from the camera and export tabs. The capture flow runs checkPermissions,
 * then requestPermissions, then fetchSdkInfo. A successful fetch stores the result in the
 * companion's sdkInfo, opens the scan or input page and starts a 10-minute timer that fetches
 * again. The timer's Disposable is kept in one field and cancelled through checkSubscription in
 * onResume and onDestroy, so refreshing runs only while another page covers this one.
 * receiverData2 handles result events by opening a details page, switching tab and posting a list
 * refresh event.
 */
package com.mirorix

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.alibaba.fastjson.JSON
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.ui.dialog.MsgDialog
import app.util.setSafeClickListener
import app.util.Logger
import app.util.PermissionHelper
import app.util.PrefKeys
import app.util.ToastUtils
import com.mirorix.activity.home.HomeFragment
import com.mirorix.activity.home.HomeFragmentAdapter
import com.mirorix.activity.home.IndexFragment
import com.mirorix.activity.home.InvoiceBXInputActivity
import com.mirorix.activity.home.ReceipleBXDetailsActivity
import com.mirorix.activity.home.UpReceiptDetailsActivity
import com.mirorix.activity.user.UserFragment
import com.mirorix.activity.user.pay.UserPayActivity
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.EventBusSelectDateBean
import com.mirorix.bean.FinishLogin
import com.mirorix.bean.SDKBean
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2
import com.mirorix.camera.ReceiptSacnSingleActivity
import com.mirorix.utils.dialog.AgreementDialog
import com.mirorix.view.MViewPager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Layout, title hiding and initViews come from AbsLoadActivity; this class adds tabs, pages,
 * permission dialogs and the parameter fetch.
 */
class MainActivity : AbsLoadActivity() {

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * It starts at 0, so the first press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private var lastBackPressTime: Long = 0 // 记录上次点击返回键的时间

    /**
     * Null until the first timer subscribes, and it is not cleared after dispose, which is why
     * checkSubscription tests isDisposed as well as null.
     */
    private var disposable: Disposable? = null // 用于订阅与取消订阅的Disposable对象

    companion object {

        /**
         * sdkInfo and savedReimbursementId are shared through the companion object. sdkInfo is replaced on every
         * successful fetch.
         */
        var sdkInfo: SDKBean = SDKBean()
        /**
         * It starts empty and changes only through saveReimbursementId; receiverData2 passes it to
         * the details page on a type 1 event.
         */
        var savedReimbursementId: String = ""
        val lock: String = "锁"

        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            context.startActivity(intent)
        }

        /** The OCR request parameters last fetched (sdkInfo). */
        fun getUserInfo(): SDKBean = sdkInfo

        /** The reimbursement id the capture pages upload to. */
        fun getReimbursementId(): String = savedReimbursementId

        /**
         * Each call overwrites the last value with no checks. Being in the companion, the value is
         * shared by every MainActivity instance in the process.
         */
        fun saveReimbursementId(data: String) {
            savedReimbursementId = data
        }
    }

    @Subscribe
    fun receiverData2(bean: EventBusResultBean2) {
        // Type 1 opens reimbursement details and selects page 1, and type 3 opens single-receipt
        // details and selects page 0. Any other type skips both branches and only posts the
        // refresh event below.
        if (bean.type == 1) {
            ReceipleBXDetailsActivity.start(this, savedReimbursementId)
            val view = findViewById<ImageView>(R.id.iv_list_bx)
            // onTabSelected branches on view.id, so the ImageView is looked up by id to pick the
            // tab rather than passing an index.
            onTabSelected(view)
        } else if (bean.type == 3) {
            //展示单张数据 根据单张数据调用详情
            val data = bean.dataList[0]
            // dataList[0] is read first, so a type 3 event with an empty list throws before any
            // page opens.
            Logger.debug("收到单张数据", JSON.toJSONString(bean))
            val contentBean = data.contentBean
            val actionId = contentBean.actionId
            UpReceiptDetailsActivity.start(this, actionId)
            //切换到列表页
            val view = findViewById<ImageView>(R.id.iv_list)
            onTabSelected(view)
        }
        //通知更新列表
        val event = EventBusSelectDateBean()
        // This runs for every event type, including unmatched ones, so listeners reload their
        // lists after each result.
        event.notifyAll = true
        EventBus.getDefault().post(event)
    }

    override fun onBackPressed() {
        // Example: a press at 10000 ms stores 10000. A second press at 11500 gives 1500 < 2000 and
        // exits. A press at 12500 instead gives 2500, so the toast shows again and the stored time
        // becomes 12500.
        val currentTime = System.currentTimeMillis() // 获取当前时间
        // 判断如果当前时间与上次点击返回键的时间差小于2秒，则退出应用
        if (currentTime - lastBackPressTime < 2000) {
            super.onBackPressed()
        } else {
            // 记录当前时间，并提示用户再次点击返回键退出应用
            ToastUtils.showToast("再返回一次退出")
            lastBackPressTime = currentTime
        }
    }

    override fun onResume() {
        super.onResume()
        // When a capture page opened by fetchSdkInfo closes and this screen returns, the refresh
        // timer stops here. On the first resume the field is still null and nothing happens.
        checkSubscription() // 检查订阅是否已取消，如果未取消则取消订阅
    }

    override fun onDestroy() {
        // onResume never runs again once the screen is gone, so the timer is stopped here too.
        checkSubscription()
        super.onDestroy()
    }

    /**
     * Can be called any number of times. A disposed or missing subscription is left alone.
     */
    fun checkSubscription() {
        if (disposable != null) {
            if (!disposable!!.isDisposed) {
                disposable!!.dispose() // 如果订阅未取消，则取消订阅
            }
        }
    }

    /**
     * 初始化点击监听器
     */
    private fun initClickListeners() {
        val ivList = findViewById<ImageView>(R.id.iv_list)
        // iv_list, iv_list_bx and iv_me only switch pages. iv_camera and iv_export start the
        // capture flow with targets 1 and 2, both with a loading dialog.
        ivList.setSafeClickListener { view -> onTabSelected(view) }
        val ivBx = findViewById<ImageView>(R.id.iv_list_bx)
        ivBx.setSafeClickListener { view -> onTabSelected(view) }
        val ivCam = findViewById<ImageView>(R.id.iv_camera)
        ivCam.setSafeClickListener { checkPermissions(1, true) }

        val ivBxCamera = findViewById<ImageView>(R.id.iv_export)
        ivBxCamera.setSafeClickListener { checkPermissions(2, true) }
        val ivMe = findViewById<ImageView>(R.id.iv_me)
        ivMe.setSafeClickListener { view -> onTabSelected(view) }
    }

    /**
     * 显示同意协议对话框
     */
    private fun showAgreementDialog() {
        // The dialog appears only while isAgreeServer() is true. Accepting stores false under
        // agreeServerKey, and cancelling closes this activity.
        if (PrefKeys.isAgreeServer()) {
            // 创建同意协议对话框
            val std = AgreementDialog(this)
            std.setText("<p class=\"MsoNormal\" align=\"center\" style=\"text-align: center;\"><b><span><font face=\"宋体\">此</font>APP<font face=\"宋体\">为示例科技面向企业财务人员推出的发票核验产品。</font></span></b><b><span><o:p></o:p></span></b></p><p class=\"MsoNormal\"><!--[if !supportLists]--><span>1，</span><!--[endif]--><span><font face=\"宋体\">此</font>APP<font face=\"宋体\">是一个发票识别类的软件，根据手机拍摄识别证件发票中的中的文字信息；</font></span><span><o:p></o:p></span></p><p class=\"MsoNormal\"><!--[if !supportLists]--><span>2，</span><!--[endif]--><span><font face=\"宋体\">对于所有使用该</font>APP<font face=\"宋体\">的用户，都会在页面上让用户确认数据采集的授权协议，确保用户知晓我们将会收集相应的证件信息；</font></span><span><o:p></o:p></span></p><p class=\"MsoNormal\"><!--[if !supportLists]--><span>3，</span><!--[endif]--><span>授权协议同时也承诺了采集的数据只用于分析用途，不会泄露给其他无关第三方；</span><span><o:p></o:p></span></p><p class=\"MsoNormal\"><span>4<font face=\"宋体\">，当采集的图像数据识别完成之后，系统默认不保留用户信息，自动删除；</font></span><span><o:p></o:p></span></p><p class=\"MsoNormal\"><span>5<font face=\"宋体\">，用户可查看登录页详细的用户隐私协议；</font></span><span><o:p></o:p></span></p><p class=\"MsoNormal\"><span>6<font face=\"宋体\">，用户如果不同意该协议内容，可完全自主的关闭采集页面，停止数据采集。</font></span><span><o:p></o:p></span></p>")
            std.setYesListener { PrefKeys.saveValue(PrefKeys.agreeServerKey, false) }
            std.setCancelListener { finish() }
            std.setPopupGravity(Gravity.CENTER) // 设置对话框居中显示
            // With back and outside taps both disabled, the dialog closes only through the yes or
            // cancel listener.
            std.setBackPressEnable(false) // 设置对话框不可取消
            std.setOutSideDismiss(false) // 设置触摸对话框之外不可取消
            std.showPopupWindow() // 显示对话框
        }
    }

    /**
     * 初始化ViewPager
     */
    private fun initViewPager() {
        // The order here sets the page indices used elsewhere: 0 for IndexFragment, 1 for
        // HomeFragment and 2 for UserFragment, matching onTabSelected and receiverData2.
        val list = ArrayList<Fragment>()
        list.add(IndexFragment.newInstance())
        list.add(HomeFragment.newInstance())
        list.add(UserFragment.newInstance())

        // 设置ViewPager的适配器
        val mViewPagerContent = findViewById<MViewPager>(R.id.vp_content)
        // The adapter receives the activity's support FragmentManager, so the fragments belong to
        // this activity.
        mViewPagerContent.setAdapter(HomeFragmentAdapter(list, getSupportFragmentManager()))

        // 设置ViewPager的初始页面
        mViewPagerContent.currentItem = 0

        // 监听ViewPager页面滑动事件
        findViewById<MViewPager>(R.id.vp_content).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            // All three callbacks are empty, so paging by any means other than onTabSelected
            // leaves the tab icons unchanged.
            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    /**
     * 开始计时任务来刷新令牌
     */
    private fun startTokenRefresh() {
        // 创建一个定时任务，每隔10分钟重新获取一次参数
        checkSubscription()
        // The initial delay of 0 makes the first tick fire at once, so a background fetch follows
        // right after the one that started the timer, and then one every 10 minutes. Ticks are
        // delivered on the main thread.
        Observable.interval(0, 10, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    // 当订阅开始时，打印日志并保存订阅对象
                    Logger.error("更新了一次token", "啊啊")
                    // onSubscribe runs before the first onNext, so the Disposable is stored before
                    // any fetch and checkSubscription can always reach it.
                    disposable = d
                }

                override fun onNext(l: Long) {
                    Logger.error("更新了一次token调用方法", "啊啊")
                    // Target 3 matches neither branch in onSuccess, so a timed fetch only replaces
                    // sdkInfo. It opens no page, starts no second timer and shows no loading
                    // dialog.
                    fetchSdkInfo(false, 3)
                }

                // Errors are ignored, and interval does not complete on its own, so only dispose
                // ends the timer.
                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                }
            })
    }

    override fun initViews(savedInstanceState: Bundle?) {
        mBaseBinding.titleView.visibility = View.GONE
        // Posted once per creation so subscribers of FinishLogin can react when the main screen
        // appears.
        EventBus.getDefault().post(FinishLogin())
        // 初始化ViewPager
        initViewPager()
        // 初始化点击监听器
        initClickListeners()
        // 显示协议对话框
        showAgreementDialog()
    }

    /**
     * Tab选择事件处理
     */
    private fun onTabSelected(view: View) {
        // 恢复所有Tab的默认图标
        val ivList = findViewById<ImageView>(R.id.iv_list)
        // Every tab is reset to its unselected icon first, so exactly one highlighted icon remains
        // after the switch below.
        ivList.setImageResource(R.mipmap.icon_no_card)

        val ivBx = findViewById<ImageView>(R.id.iv_list_bx)
        ivBx.setImageResource(R.mipmap.icon_no_baoxian)

        val ivCam = findViewById<ImageView>(R.id.iv_camera)
        ivCam.setImageResource(R.mipmap.icon_camera)

        val ivBxCamera = findViewById<ImageView>(R.id.iv_export)
        ivBxCamera.setImageResource(R.mipmap.icon_bx_camera)
        val ivMe = findViewById<ImageView>(R.id.iv_me)
        ivMe.setImageResource(R.mipmap.icon_no_me)

        // 根据点击的Tab更改相应的图标及页面
        when (view.id) {
            R.id.iv_list -> {
                ivList.setImageResource(R.mipmap.icon_card)
                findViewById<MViewPager>(R.id.vp_content).setCurrentItem(0)
            }
            R.id.iv_list_bx -> {
                ivBx.setImageResource(R.mipmap.icon_baoxian)
                findViewById<MViewPager>(R.id.vp_content).setCurrentItem(1)
            }
            // The camera tab changes only its icon and leaves the current page as is. iv_export
            // has no branch and keeps its default icon.
            R.id.iv_camera -> ivCam.setImageResource(R.mipmap.icon_camera_srlect)
            R.id.iv_me -> {
                ivMe.setImageResource(R.mipmap.icon_me)
                findViewById<MViewPager>(R.id.vp_content).setCurrentItem(2)
            }
        }
    }

    /**
     * 请求相机和存储权限
     *
     * @param target  目标操作标识符，1打开单张扫描页，2打开录入页
     * @param showLoading 获取参数时是否显示加载框
     */
    fun requestPermissions(target: Int, showLoading: Boolean) {
        // The same three permissions are checked in checkPermissions. All of them must be granted
        // to reach onGranted.
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )

        PermissionHelper.getInstance()
            .requestPermissionsWithRationale(
                this,
                false,
                permissions,
                object : PermissionHelper.PermissionCallback {
                    // The target is passed on unchanged, and fetchSdkInfo's onSuccess uses it to
                    // choose which page to open.
                    override fun onGranted() {
                        // 权限被授予，继续执行特定操作
                        fetchSdkInfo(showLoading, target)
                    }

                    // The state value is not used. Any denial gives the same dialog, whose centre
                    // button opens the app settings.
                    override fun onDenied(state: Int) {
                        // 权限被拒绝，显示警告并引导用户到设置页面
                        val builder = MsgDialog.Builder(this@MainActivity)
                        builder.setTitle("权限不足")
                        builder.setMessage("请到设置中心打开相机和存储权限，此功能必须两个权限同时使用。否则会影响正常功能的运行")
                        builder.setCancel { }
                        builder.setCenter {
                            PermissionHelper.getInstance().openAppSettings(this@MainActivity)
                        }
                        builder.show()
                    }
                })
    }

    /**
     * 检查并请求相机和存储权限
     *
     * @param target  目标操作标识符，1打开单张扫描页，2打开录入页
     * @param showLoading 获取参数时是否显示加载框
     */
    fun checkPermissions(target: Int, showLoading: Boolean) {
        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )

        // When everything is already granted, no explanation dialog is shown. requestPermissions
        // is still called so the flow reaches onGranted and fetchSdkInfo by the same path.
        if (!PermissionHelper.hasPermissions(this, permissions)) {
            // 如果权限未被授予，显示权限说明并引导用户请求权限
            val builder = MsgDialog.Builder(this)
            builder.setTitle("权限申请")
            builder.setMessage("此功能，需要使用您的摄像头权限和存储权限进行实时识别，以及拍照识别，请同意权限的使用，否则该功能不能正常运行，您也可以随时再系统设置中关闭权限")
            builder.setCancel { }
            builder.setCenter { requestPermissions(target, showLoading) }
            builder.setCancel { }
            builder.show()
        } else {
            // 如果权限已被授予，继续执行特定操作
            requestPermissions(target, showLoading)
        }
    }

    /**
     * The loading dialog appears only for user-started fetches. The callback's onStart dismisses
     * it whether or not one was shown.
     */
    private fun fetchSdkInfo(showLoading: Boolean, target: Int) {
        if (showLoading) {
            showLoadingDialog()
        }
        RetrofitFactory.createService(ApiService::class.java)
            .ocrRequestParams
            .enqueue(object : BaseResponseCallback<SDKBean>(this@MainActivity) {

                override fun onStart() {
                    dismissLoading()
                }

                override fun showToast(code: String, message: String) {
                    // The code is compared as a string. Only "425" gets the purchase prompt, and
                    // every other code goes to the base callback's handling.
                    if (code == "425") {
                        val builder = MsgDialog.Builder(this@MainActivity)
                        builder.setTitle("次数不足")
                        builder.setMessage("是否购买")
                        builder.setYes("确定") {
                            UserPayActivity.start(
                                this@MainActivity
                            )
                        }
                        builder.setCancel("取消") {}
                        builder.show()
                    } else {
                        super.showToast(code, message)
                    }
                }

                override fun onSuccess(data: SDKBean, message: String) {
                    Logger.debug("onSuccess", data.toString() + "")
                    // sdkInfo is replaced before any page opens, so getUserInfo returns the new
                    // values once the scan or input page starts.
                    sdkInfo = data
                    // Target 1 opens the single-receipt scan page and target 2 opens the invoice
                    // input page. Each then restarts the timer, which first disposes any running
                    // one through checkSubscription.
                    if (target == 1) {
                        ReceiptSacnSingleActivity.start(this@MainActivity)
                        startTokenRefresh()
                    }
                    if (target == 2) {
                        InvoiceBXInputActivity.start(this@MainActivity)
                        startTokenRefresh()
                    }
                }
            })
    }
}
