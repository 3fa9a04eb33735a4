/*
 * Fills the personal center tab with account data and routes its menu rows to other screens.
 * lazyLoad fetches both the user details and the verification balance. onResume fetches the
 * balance again, and a String event equal to OrderKeys.notifyUserDataKey fetches the details
 * again. loadUserInfo writes the user id, nickname, company flag and avatar into PrefKeys as well
 * as onto the views. Click handlers are wired in onActivityCreated, after onCreateView has
 * inflated f_user, because every lookup goes through requireView.
 */
package com.mirorix.activity.user

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.ClickUtils
import app.util.ImageUtils
import app.util.Logger
import app.util.OrderKeys
import app.util.PrefKeys
import app.util.ToastUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.mirorix.MainActivity
import com.mirorix.R
import com.mirorix.activity.home.export.ExportActivity
import com.mirorix.activity.user.pay.UserPayActivity
import com.mirorix.base.BaseLazyFragment
import com.mirorix.bean.UserDetailsBean
import com.mirorix.bean.VipInfoBean
import org.greenrobot.eventbus.Subscribe

/**
 * 个人中心
 */
class UserFragment : BaseLazyFragment() {

    override fun lazyLoad() {
        loadUserInfo()
        loadVipInfo()
    }

    /**
     * 加载用户基础数据
     */
    fun loadUserInfo() {
        showLoadingDialog()
        val call = RetrofitFactory.createService(ApiService::class.java)
            .getUserDetails(PrefKeys.getDeviceId(), PrefKeys.getToken())
        addCancelable(call)
        // context!! throws if the fragment is detached when this runs, so both loaders must only
        // be called while the fragment is attached.
        call.enqueue(object : BaseResponseCallback<UserDetailsBean>(context!!) {
            override fun onStart() {
                dismissLoading()
            }

            override fun showToast(message: String?, detail: String?) {
                super.showToast(message, detail)
            }

            // Each branch writes to PrefKeys as well as to the view. A null or empty nickname
            // shows the placeholder 昵称 and stores an empty string. A non-empty companyId stores
            // true and shows the certification badge. requireView throws if the view is gone when
            // the response arrives.
            override fun onSuccess(bean: UserDetailsBean, message: String?) {

                //保存用户 id
                PrefKeys.saveValue(PrefKeys.userIdKey, bean.id.toString())

                //填充用户昵称
                if (bean.nickName.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tv_user_name).text = "昵称"
                    PrefKeys.saveValue(PrefKeys.userNameKey, "")
                } else {
                    requireView().findViewById<TextView>(R.id.tv_user_name).text = bean.nickName
                    PrefKeys.saveValue(PrefKeys.userNameKey, bean.nickName)
                }

                //显示企业认证标识
                if (!TextUtils.isEmpty(bean.companyId)) {
                    PrefKeys.saveValue(PrefKeys.companyPermitKey, true)
                    val ivCompanyPermit = requireView().findViewById<ImageView>(R.id.iv_company_permit)
                    ivCompanyPermit.visibility = View.VISIBLE
                } else {
                    PrefKeys.saveValue(PrefKeys.companyPermitKey, false)
                }

                //填充用户头像
                if (!bean.headPortrait.isNullOrEmpty()) {
                    PrefKeys.saveValue(PrefKeys.userHeadImgKey, bean.headPortrait)
                    // headPortrait holds Base64 image data, which is stored as is and decoded
                    // here. Glide shows ic_default_head while loading or on failure, and
                    // CircleCrop renders the avatar as a circle.
                    val bitmap = ImageUtils.decodeBase64ToBitmap(bean.headPortrait!!)
                    Glide.with(activity)
                            .load(bitmap)
                        .placeholder(R.drawable.ic_default_head)
                        .error(R.drawable.ic_default_head)
                        .apply(RequestOptions.bitmapTransform(CircleCrop()))
                            .into(requireView().findViewById<ImageView>(R.id.iv_head_img))
                } else {
                    PrefKeys.saveValue(PrefKeys.userHeadImgKey, "")
                }
            }
        })
    }

    /**
     * 加载会员数据
     */
    fun loadVipInfo() {
        // Unlike getUserDetails, this call passes no device id or token. It shows no loading
        // dialog, so onStart has nothing to dismiss.
        val call = RetrofitFactory.createService(ApiService::class.java)
            .getUserVipInfo()
        addCancelable(call)
        call.enqueue(object : BaseResponseCallback<VipInfoBean>(context!!) {
            override fun onStart() {

            }

            override fun onSuccess(bean: VipInfoBean, message: String?) {
                // For example, a balanceTimes of 5 is shown as 核验次数：5次.
                requireView().findViewById<TextView>(R.id.tv_vip_time).text =
                    "核验次数：${bean.balanceTimes}次"
            }
        })
    }

    @Subscribe
    fun notfiyUserData(data: String) {
        // Any other String event is ignored, and the balance is not refetched here.
        if (data == OrderKeys.notifyUserDataKey) {
            loadUserInfo()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        //企业账户设置
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_company)) {
            // When PrefKeys.isCompanyPermit() is true, the row only shows a toast; otherwise it
            // opens UserCompanyActivity.
            if (PrefKeys.isCompanyPermit()) {
                ToastUtils.showToast("已经完成了企业认证")
            } else {
                UserCompanyActivity.start(activity)
            }
        }

        //意见反馈
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_feedback)) {
            UserFeedbackActivity.start(activity)
        }

        //商务合作
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_cooperation)) {
            UserCooperationActivity.start(activity)
        }

        //设置
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_setting)) {

        }

        //明细
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_pay)) {
            // Both this row and the VIP image below open UserPayActivity.
            UserPayActivity.start(activity)
        }

        //订单列表
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_order_list)) {
            OrdeListActivity.start(activity)
        }

        //修改头像 昵称 密码
        ClickUtils.setSafeClickListener(requireView().findViewById<ImageView>(R.id.iv_head_img)) {
            // loadUserInfo runs only from lazyLoad and from a notifyUserDataKey event, so edits
            // made on that screen appear here only through one of those.
            UserUpDataActivity.start(activity)
        }

        //导出信息
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_export)) {
            ExportActivity.start(activity)
        }

        //一键报销
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_bx)) {
            (activity as MainActivity).checkPermissions(2, true)
        }

        //关于
        ClickUtils.setSafeClickListener(requireView().findViewById<LinearLayout>(R.id.ll_about)) {
            AboutActivity.start(activity)
        }

        //交纳款项页面 vip 中心
        ClickUtils.setSafeClickListener(requireView().findViewById<ImageView>(R.id.iv_vip_info)) {
            UserPayActivity.start(activity)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.f_user, container, false)
    }

    override fun onResume() {
        super.onResume()
        Logger.error("个人中心", "onResume")
        // Only the balance is refreshed on every resume, including on return from UserPayActivity;
        // the user details are not reloaded here.
        loadVipInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        fun newInstance(): UserFragment {
            return UserFragment()
        }
    }
}
