package lib.sdk.core.business

import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.PrefKeys
import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.max_library.businessconnect.BusinessConnectActivity

/**
 * Sends the cooperation form through the app's business_cooperation call, with the same fields as
 * the app's own form; failures are shown by BaseResponseCallback.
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
            .enqueue(object : BaseResponseCallback<String>(view) {
                override fun onStart() {
                    v?.stopLoading()
                }

                override fun onSuccess(response: String?, code: String?) {
                    v?.onSubmitSuccess()
                }
            })
    }
}
