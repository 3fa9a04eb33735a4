package lib.sdk.core.business

import app.net.ApiService
import app.net.OcrVehicleCalls
import app.net.RetrofitFactory
import app.util.PrefKeys
import app.util.ToastUtils
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.businessconnect.BusinessConnectActivity
import com.mirorix.net.BaseResponseModel

/**
 * Sends the cooperation form through the app's business_cooperation call, with the same fields as
 * the app's own form. A refusal shows the server's message (the app's BaseResponseCallback would
 * open the app's own screens, which a library screen does not name).
 */
class BusinessConnectPresenter : BaseActivityP<BusinessConnectActivity>() {

    fun submit(name: String, mobile: String, company: String, mail: String, job: String, need: String) {
        val view = v ?: return
        val params = HashMap<String, String>()
        params["name"] = name
        params["phoneNumber"] = mobile
        params["companyName"] = company
        params["email"] = mail
        params["post"] = job
        params["description"] = need
        view.showLoading()
        RetrofitFactory.createService(ApiService::class.java)
            .submitBusinessCooperation(PrefKeys.getDeviceId(), PrefKeys.getToken(), params)
            .enqueue(OcrVehicleCalls.callback<BaseResponseModel<String>>(view, { reply ->
                v?.stopLoading()
                if (reply.code == "200") v?.onSubmitSuccess() else ToastUtils.showToast(reply.message ?: "")
            }, { _, msg -> v?.stopLoading(); ToastUtils.showToast(msg) }))
    }
}
