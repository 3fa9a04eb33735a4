/*
 * Shows a success screen built from intent extras and, when back is tapped, hands the result data
 * string to the listener picked by the title before finishing. The companion start method is the
 * entry point: it packs the same five keys that initData later reads, so a key renamed in one
 * place must be changed in the other.
 */
package com.garvorix.max_library.common

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import kotlinx.android.synthetic.main.activity_succer.*
import sdk.base.mvp.presenter.SuccessPresenter
import sdk.base.mvp.presenter.router.Router

// 成功界面
class SuccessActivity : BaseActivity<SuccessPresenter>() {

    override fun getLayoutId() = R.layout.activity_succer

    companion object {
        /**
         * Each argument is stored under its own parameter name, and go() launches the screen
         * through Router.
         */
        fun start(imgSuccer: Int, title: String, succerTitleMsg: String, succerMsg: String, succerData: String) {
            val builder = Router.create(SuccessActivity::class.java)
            builder.put("imgSuccer", imgSuccer)
            builder.put("title", title)
            builder.put("succerTitleMsg", succerTitleMsg)
            builder.put("succerMsg", succerMsg)
            builder.put("succerData", succerData)
            builder.go()
        }
    }

    override fun createPresenter() = SuccessPresenter()

    override fun initData(savedInstanceState: Bundle?) {
        val title = intent.getStringExtra("title")
        val imgSuccer = intent.getIntExtra("imgSuccer", 0)
        val succerTitleMsg = intent.getStringExtra("succerTitleMsg")
        val succerMsg = intent.getStringExtra("succerMsg")
        val succerData = intent.getStringExtra("succerData")
        tv_title.text = title
        // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift when the
        // subtitle is null or empty.
        if(TextUtils.isEmpty(succerTitleMsg)){
            tv_msg_title.visibility= View.INVISIBLE
        }else{
            tv_msg_title.text=succerTitleMsg
        }
        if(TextUtils.isEmpty(succerMsg)){
            tv_succer_msg.visibility= View.INVISIBLE
        }else{
            tv_succer_msg.text=succerMsg
        }
        // An imgSuccer of 0, which is also the default when the extra is absent, leaves the
        // layout's image as it is.
        if(imgSuccer>0){
            iv_succer.setImageResource(imgSuccer)
        }
        tv_succer_msg.text = succerMsg
        text_back.setOnClickListener {
            when (title) {
                "机动车登记证" -> {
                    GarvoRixMax.mVRC?.onSuccess(succerData)
                }
                "活体检测" -> {
                    GarvoRixMax.liveListener?.onSuccess(succerData)
                }
                "证件识别" -> {
                    GarvoRixMax.idcard?.onSuccess(succerData)
                }
                "身份认证" -> {
                    GarvoRixMax.authentication?.onSuccess(succerData)
                }
            }
            this@SuccessActivity.finish()
        }
    }

}
