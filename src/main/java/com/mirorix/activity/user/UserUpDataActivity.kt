/*
 * Profile-editing screen that shows the masked phone number, the saved nickname and the stored
 * Base64 avatar, and lets the user sign out. Tapping the avatar row shows a rationale dialog, then
 * a permission request, then a one-image picker. The picked image comes back through
 * onActivityResult, where Luban compresses it and the result is encoded into headPortraitUrl and
 * shown. Submitting reads that field and the nickname box, so a new avatar is only sent once
 * compression has finished before the submit tap.
 */
package com.mirorix.activity.user

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import app.net.BaseResponseCallback
import app.net.RetrofitFactory
import app.net.ApiService
import app.util.ImageUtils
import app.util.Logger
import app.util.ImageLoaderAdapter
import app.util.PermissionHelper
import app.util.PrefKeys
import app.util.OrderKeys
import app.util.ToastUtils
import app.ui.dialog.MsgDialog
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import org.greenrobot.eventbus.EventBus

import com.mirorix.R
import com.mirorix.activity.login.LoginActivity
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.AllFinishEvent

import java.io.File
import java.util.HashSet

class UserUpDataActivity : AbsLoadActivity() {
    /**
     * Base64 of the compressed avatar chosen on this screen. Empty means no new avatar has been
     * picked.
     */
    var headPortraitUrl: String? = ""
    override fun getExtraLayoutId(): Int {
        return R.layout.activity_up_data
    }

    override fun initViews(savedInstanceState: Bundle?) {
        binding.titleLayout.setMidTitle("个人资料")
        binding.titleLayout.setRightTitle("提交")
        binding.titleLayout.setRightFraClickListener {
            submitProfile()
        }
        var tvPhone = findViewById<TextView>(R.id.tv_phone)
        // The phone is masked as the first three and last four characters around four asterisks,
        // so "12345678901" shows as "123****8901"; at seven characters or fewer the view keeps its
        // layout text.
        if (PrefKeys.getUserPhone().length > 7) {
            tvPhone.text = PrefKeys.getUserPhone().subSequence(0, 3).toString() + "****" + PrefKeys.getUserPhone().subSequence(
                PrefKeys.getUserPhone().length - 4,
                PrefKeys.getUserPhone().length
            )
        }
        var llHeadImg = findViewById<LinearLayout>(R.id.ll_head_img)
        llHeadImg.setOnClickListener {
            // Only the centre button moves on to the permission request and picker; cancelling
            // does nothing.
            MsgDialog.Builder(this)
                .setTitle("权限申请")
                .setMessage("此功能，需要使用您的摄像头权限和存储权限进行选择或者拍照，您也可以随时再系统设置中关闭权限")
                .setCancel { }
                .setCenter {
                    openImagePicker()
                }
                .setCancel { }
                .show()
        }

        var etNickName = findViewById<EditText>(R.id.et_nick_name)
        etNickName.setText(PrefKeys.getUserName())

        val headImg = PrefKeys.getUserHeadImg()
        // The avatar is kept as Base64 in preferences, so it is decoded to a bitmap before Glide
        // crops it to a circle; with no stored value the layout's image stays.
        if (!headImg.isNullOrEmpty()) {
            val bitmap = ImageUtils.decodeBase64ToBitmap(headImg)
            Glide.with(this)
                .load(bitmap)
                .placeholder(R.mipmap.mo_user_head)
                .error(R.mipmap.mo_user_head)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(findViewById<ImageView>(R.id.iv_head_img))
        }

        var btnSingOut = findViewById<Button>(R.id.btn_sing_out)
        btnSingOut.setOnClickListener {
            // The event is posted before the session is cleared and the login screen opened, so
            // subscribers get it while the old session still exists.
            EventBus.getDefault().post(AllFinishEvent())
            PrefKeys.clearSession(this)
            LoginActivity.start(this)
        }

    }


    private fun openImagePicker() {
        PermissionHelper.getInstance().requestPermissionsWithRationale(
            this,
            false,
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            object : PermissionHelper.PermissionCallback {
                // The picker is limited to one PNG or JPEG with no camera capture, and request
                // code 400 must match the check in onActivityResult.
                override fun onGranted() {
                    val mimeTypes = HashSet<MimeType>()
                    mimeTypes.add(MimeType.PNG)
                    mimeTypes.add(MimeType.JPEG)
                    // Create the builder with required options
                    Matisse.from(this@UserUpDataActivity)
                        .choose(mimeTypes)
                        .countable(true)
                        .capture(false)
                        .maxSelectable(1)
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .imageEngine(ImageLoaderAdapter())
                        .forResult(400)
                }


                override fun onDenied(state: Int) {
                    // A state of 0 only shows a toast. Any other state offers a dialog that opens
                    // the app's settings page.
                    if (state == 0) {
                        ToastUtils.showToast("请赋予权限,缺少需要的权限")
                    } else {
                        MsgDialog.Builder(this@UserUpDataActivity)
                            .setTitle("权限不足")
                            .setMessage("请到设置中心打开相机和存储权限")
                            .setCenter {
                                PermissionHelper.getInstance().openAppSettings(this@UserUpDataActivity)
                            }
                            .show()
                    }
                }
            }
        )
    }

    private fun submitProfile() {
        var etNickName = findViewById<EditText>(R.id.et_nick_name)
        val nickName = etNickName.text.toString()
        // The request needs at least one changed field: a non-empty nickname or an avatar picked
        // on this screen.
        if (nickName.isEmpty() && headPortraitUrl.isNullOrEmpty()) {
            ToastUtils.showToast("暂无可提交内容")
            return
        }
        val map = HashMap<String, String>()
        // The user id is always sent; nickname and headPortrait are added only when present, so an
        // omitted field is not part of the request.
        map["id"] = PrefKeys.getUserId()

        if (nickName.isNotEmpty()) {
            map["nickName"] = nickName
        }
        if (!headPortraitUrl.isNullOrEmpty()) {
            // The preceding null-or-empty check guarantees the value here is non-null.
            map["headPortrait"] = headPortraitUrl!!
        }
        showLoadingDialog()
        RetrofitFactory.createService(ApiService::class.java)
            .editUser(
                PrefKeys.getDeviceId(),
                PrefKeys.getToken(),
                map
            ).enqueue(object : BaseResponseCallback<String>(this) {

                override fun onSuccess(data: String?, message: String?) {
                    // The notify key is posted on the default bus so screens subscribed to it can
                    // reload user data before this one finishes.
                    EventBus.getDefault().post(OrderKeys.notifyUserDataKey)
                    ToastUtils.showToast("修改成功")
                    finish()
                }

                override fun onStart() {
                    dismissLoading()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 400 with data are handled, and only the first URI is used
        // because the picker allows one selection.
        if (requestCode == 400 && resultCode == RESULT_OK && data != null) {
            val selectImages = Matisse.obtainResult(data)
            val imageUri = selectImages?.get(0)
            // Compressed output goes to a saveimg folder under the external cache directory,
            // created on first use.
            val savePath = externalCacheDir?.absolutePath + "/saveimg"
            val saveDir = File(savePath)
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            // Luban compresses off the calling flow and reports through the listener; ignoreBy(-1)
            // sets no size floor, so every picked image is compressed.
            Luban.with(this)
                .load(imageUri)
                .ignoreBy(-1)
                .setTargetDir(savePath)
                .setCompressListener(object : OnCompressListener {
                    override fun onStart() {
                        Logger.error("开始压缩", "开始压缩${saveDir.exists()}")
                    }

                    override fun onSuccess(file: File?) {
                        Logger.error("压缩完成", "压缩完成${file?.absolutePath} $savePath")
                        file?.let {
                            val length = file.length()      //压缩后的大小
                            // The limit is 7 * 1024 * 1024 = 7340032 bytes; a larger result only
                            // shows a toast and leaves headPortraitUrl as it was.
                            if (length > 7 * 1024 * 1024) {
                                ToastUtils.showToast("图片过大")
                                return
                            }
                            val parse = Uri.parse(file?.toURI().toString())
                            // The descriptor is opened only to log the file size.
                            val openFileDescriptor = contentResolver.openFileDescriptor(parse, "r")
                            Logger.error("选择的头像大小", "${openFileDescriptor?.statSize}")
                            // This Base64 value is what submitProfile sends as headPortrait.
                            headPortraitUrl = ImageUtils.encodeUriToBase64(parse, this@UserUpDataActivity)
                            Glide.with(this@UserUpDataActivity)
                                .load(parse)
                                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                .into(findViewById<ImageView>(R.id.iv_head_img))
                        }
                    }

                    override fun onError(e: Throwable?) {
                        // A compression failure is only logged, so any earlier avatar choice stays
                        // in place.
                        Logger.error("压缩异常", e.toString())
                    }
                }).launch()
        }

    }

    companion object {
        /**
         * Starts this screen from any context with no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, UserUpDataActivity::class.java))
        }
    }
}
