/*
 * Runs a company verification screen in three steps: a picked business licence image is uploaded
 * for recognition, which fills the company name, legal person and registration number fields. A
 * picked ID card image and a phone number are then uploaded with those fields, and on success a
 * 60-second resend countdown starts. Finally the typed code is confirmed, an event is posted and
 * the screen closes. Shared state is the two image URIs and the flags ocrRecognized and
 * companyVerified, which enforce this order: no upload without recognition, no confirmation
 * without verification. Every validation or response first clears all error markers, then shows
 * only those for the latest outcome.
 */
package com.mirorix.activity.user

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.documentfile.provider.DocumentFile

import app.net.ApiService
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.util.ClickUtils
import app.util.ImageLoaderAdapter
import app.util.Logger
import app.util.OrderKeys
import app.util.PermissionHelper
import app.util.ToastUtils
import app.ui.dialog.MsgDialog

import com.bumptech.glide.Glide
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.CompanyOCRBean
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

class UserCompanyActivity : AbsLoadActivity() {


    /**
     * Set true only by a successful licence recognition response and reset to false on its error.
     * validateAndSubmit refuses to go on while it is false.
     */
    var ocrRecognized = false

    /**
     * Set true only after verifyCompany succeeds, and nothing in this class sets it back to false.
     * The next button checks it before sending the code to confirmCompany.
     */
    var companyVerified: Boolean = false
    /**
     * Filled by showPickedImage for request code 1 and dereferenced with !! in
     * recognizeBusinessLicense, which runs right after it is set.
     */
    private var businessLicenseUri: Uri? = null
    /**
     * Filled for request code 2; validateAndSubmit checks it for null before submitCompanyInfo
     * dereferences it.
     */
    private var idCardUri: Uri? = null

    override fun getExtraLayoutId(): Int {
        return R.layout.activity_user_company
    }

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("企业认证")
        // The request codes 1 and 2 come back through onActivityResult to showPickedImage, where
        // they decide which slot the picked image fills.
        findViewById<ImageView>(R.id.iv_company).setOnClickListener { pickImage(1) }
        findViewById<ImageView>(R.id.iv_idcard).setOnClickListener { pickImage(2) }

            // Throttled through ClickUtils. The watcher below enables this text only when the
            // phone has exactly 11 characters, and startCountdown disables it while counting.
            ClickUtils.setSafeClickListenerWithInterval(findViewById<TextView>(R.id.tv_code)) {
                validateAndSubmit()
            }

        findViewById<Button>(R.id.btn_next).setOnClickListener {
            clearErrorViews()
            // Before a successful verification, all four verification field markers are shown
            // together rather than one specific field.
            if (!companyVerified) {
                ToastUtils.showToast("请先认证企业三要素")
                findViewById<View>(R.id.tv_idcard_error).visibility = View.VISIBLE
                findViewById<View>(R.id.tv_person_error).visibility = View.VISIBLE
                findViewById<View>(R.id.tv_company_name_error).visibility = View.VISIBLE
                findViewById<View>(R.id.tv_regNum_error).visibility = View.VISIBLE
                return@setOnClickListener
            } else {
                // Reached only after verifyCompany has succeeded; an empty code shows its own
                // marker and sends nothing.
                val code = findViewById<EditText>(R.id.et_verifyCode).text.toString()
                if (code.isEmpty()) {
                    ToastUtils.showToast("验证码不能为空")
                    findViewById<View>(R.id.tv_verifyCode_error).visibility = View.VISIBLE
                    return@setOnClickListener
                }else{
                    confirmCompany()
                }

            }

        }
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Recomputed on every edit: 11 characters enables the text, while 10 or 12 disable
                // it.
                findViewById<TextView>(R.id.tv_code).isEnabled = findViewById<EditText>(R.id.et_phone).text.toString().length==11
            }

        })
    }

    /**
     * Sends the typed code. The callback's onStart hook dismisses the loading dialog, and success
     * opens a dialog whose center button ends the flow.
     */
    private fun confirmCompany() {
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java).confirmCompany(findViewById<EditText>(R.id.et_verifyCode).text.toString())
            .enqueue(object : BaseResponseCallback<String>(this) {
                override fun onStart() {
                    dismissLoading()
                }

                override fun onSuccess(
                    t: String?,
                    msg: String?
                ) {
                    clearErrorViews()
                    val builder = MsgDialog.Builder(this@UserCompanyActivity)
                    builder.setTitle("企业认证")
                    builder.setMessage("企业认证成功")

                    builder.setCenter {
                        // Posted before finish so that subscribers listening for this key can
                        // refresh user data once the screen closes.
                        EventBus.getDefault().post(OrderKeys.notifyUserDataKey)
                        finish()
                    }

                    builder.show()
                }

            })
    }

    /**
     * Called only after verifyCompany succeeds. The subscription is not stored, so it runs until
     * completion even if the user edits the phone field.
     */
    private fun startCountdown() {
        // Emits the remaining seconds, from 60 down to 1, once per second
        Observable
            .interval(0, 1, TimeUnit.SECONDS)
            .take(60)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { sec -> (60 - sec) }
            .doOnSubscribe(object : Consumer<Disposable> {
                override fun accept(t: Disposable) {
                    // Disabled at subscription, before the first tick, so the text cannot be
                    // tapped again during the countdown.
                    findViewById<TextView>(R.id.tv_code).isEnabled = false
                }
            })
            .subscribe(object : Observer<Long> {
                override fun onNext(remain: Long) {
                    findViewById<TextView>(R.id.tv_code).text = "${remain}秒后重新发送"
                }

                override fun onError(e: Throwable) {}

                override fun onSubscribe(d: Disposable) {}

                override fun onComplete() {
                    // After the value 1 the sequence completes, restoring the original label and
                    // making the text tappable again.
                    findViewById<TextView>(R.id.tv_code).text = "获取验证码"
                    findViewById<TextView>(R.id.tv_code).isEnabled = true
                }
            })
    }
    /**
     * Precondition: idCardUri is non-null, which validateAndSubmit guarantees. The whole image is
     * read into memory and sent as the "idCardImage" file part, named with the document's display
     * name. The four text fields are read from the views at call time, so OCR values the user
     * edited are sent as edited.
     */
    private fun submitCompanyInfo() {
        showLoadingDialog("验证中,请稍后")

        val resolver = contentResolver
        val uri: Uri = idCardUri!!
        val bytes = resolver.openInputStream(uri).use { it?.readBytes() }
        val documentFile = DocumentFile.fromSingleUri(this, uri)
        val name = documentFile?.name
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), bytes)
        val part = MultipartBody.Part.createFormData("idCardImage", name, requestFile)

        val parts = ArrayList<MultipartBody.Part>()
        parts.add(part)
        parts.add(MultipartBody.Part.createFormData("regNum", findViewById<EditText>(R.id.tv_regNum).text.toString()))
        parts.add(MultipartBody.Part.createFormData("name", findViewById<EditText>(R.id.tv_company_name).text.toString()))
        parts.add(MultipartBody.Part.createFormData("person", findViewById<EditText>(R.id.tv_person).text.toString()))
        parts.add(MultipartBody.Part.createFormData("phoneNumber", findViewById<EditText>(R.id.et_phone).text.toString()))

        RetrofitFactory.createService(ApiService::class.java).verifyCompany(parts).enqueue(object : BaseResponseCallback<String>(this) {
            override fun onStart() {
                dismissLoading()
            }

            override fun onSuccess(t: String?, msg: String?) {
                // Success starts the resend countdown and unlocks the next button, and
                // companyVerified lets that button proceed to confirmCompany.
                startCountdown()
                clearErrorViews()
                findViewById<Button>(R.id.btn_next).isEnabled = true
                companyVerified = true
                ToastUtils.showToast("验证码已发送")
            }

            // Maps server error codes to field markers: "423" marks ID card, registration number,
            // company name and person; "422" marks only the ID card; "424" marks the phone. Each
            // of these codes returns early, so the base toast is shown only for other codes.
            override fun showToast(errorCode: String?, errorMsg: String?) {
                clearErrorViews()
                if (errorCode == "423") {
                    findViewById<View>(R.id.tv_idcard_error).visibility = View.VISIBLE
                    findViewById<View>(R.id.tv_regNum_error).visibility = View.VISIBLE
                    findViewById<View>(R.id.tv_company_name_error).visibility = View.VISIBLE
                    findViewById<View>(R.id.tv_person_error).visibility = View.VISIBLE
                    return
                }

                if (errorCode == "422") {
                    findViewById<View>(R.id.tv_idcard_error).visibility = View.VISIBLE
                    return
                }
                if (errorCode == "424") {
                    findViewById<View>(R.id.tv_phone_error).visibility = View.VISIBLE
                    return
                }
                super.showToast(errorCode, errorMsg)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the two request codes used by pickImage, with a successful result and data, are
        // handled; everything else is ignored.
        if ((requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK && data != null) {
            val uris = Matisse.obtainResult(data)
            uris!!.let { list ->
                val uri = list[0]
                val fileDescriptor = contentResolver.openFileDescriptor(uri, "r")
                val size = fileDescriptor?.statSize
                Logger.error("选择的文件的大小", size.toString())
                // The limit is 7 * 1024 * 1024 = 7,340,032 bytes; an 8 MB file shows a toast and
                // returns, leaving any previous selection in place.
                if (size!! > 7 * 1024 * 1024) {
                    ToastUtils.showToast("文件不能大于7M")
                    return
                }
                showPickedImage(requestCode, uri)
            }
        }
    }
    /**
     * Asks for storage permissions first; the picker opens only from onGranted, and its result
     * comes back under the given request code.
     */
    private fun pickImage(requestCode: Int) {
        val helper = PermissionHelper.getInstance()
        helper.requestPermissionsWithRationale(this, false,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            object : PermissionHelper.PermissionCallback {
                override fun onGranted() {
                    val mimeTypes = HashSet<MimeType>()
                    mimeTypes.add(MimeType.PNG)
                    mimeTypes.add(MimeType.JPEG)
                    mimeTypes.add(MimeType.MPEG)
                    val selector = Matisse.from(this@UserCompanyActivity)
                        .choose(MimeType.ofImage())
                    // Camera capture is offered as well, and captured files go through the
                    // FileProvider authority built from the package name.
                    selector.capture(true)
                    val policy = CaptureStrategy(false, "$packageName.fileprovider")
                    selector.captureStrategy(policy)
                    selector.maxSelectable(1)
                    selector.restrictOrientation(-1)
                    selector.thumbnailScale(0.85f)
                    selector.imageEngine(ImageLoaderAdapter())
                    selector.forResult(requestCode)
                }

                override fun onDenied(state: Int) {
                    // A state of 0 only shows a toast; any other state opens a dialog whose center
                    // button leads to the app settings.
                    if (state == 0) {
                        ToastUtils.showToast("请赋予权限,缺少需要的权限")
                    } else {
                        val builder = MsgDialog.Builder(this@UserCompanyActivity)
                        builder.setTitle("权限不足")
                        builder.setMessage("请到设置中心打开相机和存储权限，此功能必须两个权限同时使用。否则会影响正常功能的运行")
                        builder.setCancel {}
                        builder.setCenter {
                            PermissionHelper.getInstance().openAppSettings(this@UserCompanyActivity)
                        }
                        builder.show()
                    }
                }
            })
    }

    /**
     * Markers are set INVISIBLE rather than GONE, so they keep their layout space and the form
     * does not shift when they reappear.
     */
    private fun clearErrorViews() {
        findViewById<TextView>(R.id.tv_company_error).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.tv_idcard_error).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.tv_person_error).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.tv_company_name_error).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.tv_regNum_error).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.tv_phone_error).visibility = TextView.INVISIBLE
        findViewById<TextView>(R.id.tv_verifyCode_error).visibility = TextView.INVISIBLE

    }


    /**
     * A licence image (code 1) triggers recognition immediately; an ID card image (code 2) is only
     * stored and shown until validateAndSubmit uploads it.
     */
    private fun showPickedImage(requestCode: Int, uri: Uri) {
        clearErrorViews()
        if (requestCode == 1) {
            businessLicenseUri = uri
            findViewById<ImageView>(R.id.iv_company_add).visibility = ImageView.GONE
            Glide.with(this).load(uri).into(findViewById<ImageView>(R.id.iv_company))
            recognizeBusinessLicense()

        } else if (requestCode == 2) {
            idCardUri = uri
            findViewById<ImageView>(R.id.iv_idcard_add).visibility = ImageView.GONE
            Glide.with(this).load(uri).into(findViewById<ImageView>(R.id.iv_idcard))
        }
    }

    /**
     * Uploads the licence as the "businessLicenseImage" part. On success it reveals the company
     * section and fills three fields that validateAndSubmit and submitCompanyInfo later read back.
     */
    private fun recognizeBusinessLicense() {
        showLoadingDialog("识别中请稍后")
        val resolver = contentResolver
        val uri: Uri = businessLicenseUri!!
        val bytes = resolver.openInputStream(uri).use { it?.readBytes() }
        val documentFile = DocumentFile.fromSingleUri(this, uri)
        val name = documentFile?.name
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), bytes)
        val part = MultipartBody.Part.createFormData("businessLicenseImage", name, requestFile)

        RetrofitFactory.createService(ApiService::class.java).recognizeBusinessLicense(part).enqueue(object : BaseResponseCallback<CompanyOCRBean>(this) {
            override fun onStart() {
                dismissLoading()
            }

            override fun onSuccess(t: CompanyOCRBean?, msg: String?) {
                clearErrorViews()
                findViewById<LinearLayout>(R.id.ll_company).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_company_name).text = t?.name
                findViewById<TextView>(R.id.tv_person).text = t?.person
                findViewById<TextView>(R.id.tv_regNum).text = t?.regNum
                ocrRecognized = true

            }

            // A failure clears the recognition flag, so an earlier successful recognition no
            // longer allows submission until a new licence is recognised.
            override fun showToast(errorCode: String?, errorMsg: String?) {
                clearErrorViews()
                ocrRecognized = false
                super.showToast(errorCode, errorMsg)
                // Set after super.showToast, so the company error marker shows alongside the base
                // toast.
                findViewById<View>(R.id.tv_company_error).visibility = View.VISIBLE
            }
        })
    }

    /**
     * Checks run in a fixed order (recognition, ID card, person, company name, registration
     * number, phone), and the first failure returns with its toast and marker. Submission happens
     * only if every check passes.
     */
    private fun validateAndSubmit() {
        val person = findViewById<TextView>(R.id.tv_person).text.toString()
        val companyName = findViewById<TextView>(R.id.tv_company_name).text.toString()
        val regNum = findViewById<TextView>(R.id.tv_regNum).text.toString()
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()

        clearErrorViews()

        // No field marker is shown for this case, only a toast.
        if (!ocrRecognized) {
            ToastUtils.showToast("请先上传营业执照")

            return
        }
        if (idCardUri == null) {
            ToastUtils.showToast("请选择法人身份证")
            findViewById<View>(R.id.tv_idcard_error).visibility = View.VISIBLE
            return
        }

        if (person.isEmpty()) {
            ToastUtils.showToast("法人姓名不能为空")
            findViewById<View>(R.id.tv_person_error).visibility = View.VISIBLE
            return
        }
        if (companyName.isEmpty()) {
            ToastUtils.showToast("公司名称不能为空")
            findViewById<View>(R.id.tv_company_name_error).visibility = View.VISIBLE
            return
        }
        if (regNum.isEmpty()) {
            ToastUtils.showToast("公司统一信用代码不能为空")
            findViewById<View>(R.id.tv_regNum_error).visibility = View.VISIBLE
            return
        }


        // Rejects empty or shorter-than-11 input, for example 10 digits; longer input passes here.
        if (phone.isEmpty() || phone.length < 11) {
            ToastUtils.showToast("请输入正确的手机号")
           findViewById<View>(R.id.tv_phone_error).visibility = View.VISIBLE
            return
        }else{
            submitCompanyInfo()
        }


    }

    companion object {
        /**
         * Starts the screen with a plain intent and no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, UserCompanyActivity::class.java))
        }
    }
}
