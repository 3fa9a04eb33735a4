package lib.shared.app.verify

import app.net.CameraCallback
import app.net.OcrIdService
import app.net.RetrofitFactory
import app.util.ToastUtils
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.idverifyFromh5.IdVerifyWebActivity

/**
 * H5 verification: asks the server for a verify session from the signed fields and opens the page
 * with its parameters; a failure is shown and closes the screen.
 */
class IdVerifyWebPresenter : BaseActivityP<IdVerifyWebActivity>() {

    fun requestVerify(name: String, idNo: String, mobile: String, timeStamp: String, sign: String,
                      source: String, callback: String) {
        RetrofitFactory.createService(OcrIdService::class.java)
            .requestH5Session(GarvoRixMax.token, name, idNo, mobile, timeStamp, sign, source, callback)
            .enqueue(object : CameraCallback<String>(v) {
                override fun onStart() {}

                override fun onSuccess(params: String, msg: String?) {
                    v?.runOnUiThread { v?.openUrl(params) }
                }

                override fun onError(errorCode: String?, msg: String?) {
                    v?.runOnUiThread {
                        ToastUtils.showToast(msg)
                        v?.finish()
                    }
                }
            })
    }
}
