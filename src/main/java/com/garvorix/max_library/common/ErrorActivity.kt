/*
 * Displays an error title and message taken from the launching intent. When back is tapped, it
 * reports the error code and message to the listener chosen by the title, then closes.
 */
package com.garvorix.max_library.common

import android.os.Bundle
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import kotlinx.android.synthetic.main.activity_error.*
import sdk.base.mvp.presenter.ErrorPresenter

//失败界面

class ErrorActivity : BaseActivity<ErrorPresenter>() {

    companion object {}

    override fun getLayoutId() = R.layout.activity_error


    override fun createPresenter() = ErrorPresenter()

    override fun initData(savedInstanceState: Bundle?) {
        val errorTitle = intent.getStringExtra("title")
        // A missing errorCode extra becomes -1, and that is the value the listener receives.
        val errorCode = intent.getIntExtra("errorCode", -1)
        val errorMsg = intent.getStringExtra("errorMsg")
        tv_title.text = errorTitle
        tv_succer_msg.text = errorMsg
        text_back.setOnClickListener {
                // A title that matches no case, or a null listener, reports nothing, but the
                // screen still finishes.
                when (errorTitle) {
                    "车辆登记证书" -> {
                        GarvoRixMax.mVRC?.onError(errorCode, errorMsg)
                    }
                    "活体验证" -> {
                        GarvoRixMax.liveListener?.onError(errorCode, errorMsg)
                    }
                    "身份认证" -> {
                        GarvoRixMax.authentication?.onError(errorCode, errorMsg)
                    }
                }
            finish()
        }
    }

}
