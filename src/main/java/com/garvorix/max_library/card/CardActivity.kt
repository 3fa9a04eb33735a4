/*
 * Captures one camera frame on a user tap, crops part of it to a JPEG and passes the saved path to
 * p.uploadImage. initView attaches the frame listener and requests permissions; on grant OpenCV is
 * loaded and its callback enables the preview. When the capturing flag is set, onCameraFrame
 * clones the frame for a pool thread that rotates it, crops and saves it, then stops the preview.
 * capturing and imagePath are volatile because UI, camera and worker threads share them.
 */
package com.garvorix.max_library.card

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle

import b.b.a.k.CardPresenter
import app.image.BitmapUtils
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors
import app.ui.dialog.MsgDialog

import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Rect

import kotlinx.android.synthetic.main.activity_card.*

import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

class CardActivity : BaseActivity<CardPresenter>() {
    var frameCount = 0

    /**
     * 当前状态是否可以正在截取图片
     */
    @Volatile
    var capturing = false

    lateinit var tensorflowUtils: TensorflowUtils

    /**
     * Crop rectangles in rotated-frame coordinates, computed on the first capture and reused
     * later; saveidcard is the one actually cropped and saved.
     */
    lateinit var rectidcard: Rect
    lateinit var saveidcard: Rect

    val logTag = "IdCardActivity"

    /**
     * 暂存要识别的图片地址
     */
    @Volatile
    var imagePath = StringBuilder().toString()

    /**
     * Requests camera and storage access; on grant it starts OpenCV, and any reported denial
     * closes the screen. The error dialog's retry reruns it.
     */
    fun checkCameraPermissions() {
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {

            override fun onGranted() {
                if (!OpenCVLoader.initDebug()) {
                    // Without a bundled native library, OpenCV loads through the async manager and
                    // openCvCallback fires later.
                    OpenCVLoader.initAsync("3.4.11", applicationContext, openCvCallback)
                } else {
                    // The library is already loaded, so the callback is invoked directly with
                    // SUCCESS to start the camera.
                    openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            override fun onDenied(state: Int) {
                finish()
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private val openCvCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            // Any other status is ignored and the camera is not started.
            if (status == LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status)
                camera.setFocusable(true)
                camera.setCameraPermissionGranted()
                camera.enableView()
            }
        }
    }
    private val cameraListener = object : CameraBridgeViewBase.CvCameraViewListener2 {

        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            frameCount++
            val originalImg = inputFrame?.rgba()
            // A null frame yields an empty Mat, so capture and display still get a non-null
            // object.
            val mat = originalImg ?: Mat()
            if (capturing) {
                // Cleared at once so one tap yields exactly one captured frame while frames keep
                // arriving.
                capturing = false
                // The clone is taken here, before the camera writes its next frame into the
                // buffer of the one returned to the view below; the background task releases it.
                val captured = mat.clone()
                AppExecutors.getInstance().fixedPool.execute(object : Runnable {
                    public override fun run() {
                        val dst = Mat()
                        // Rotation swaps dimensions, e.g. a 1280x720 frame becomes 720x1280, and
                        // the crop rectangles are computed against this rotated image.
                        Core.rotate(captured, dst, Core.ROTATE_90_CLOCKWISE)
                        captured.release()
                        processFrame(dst)
                        // processFrame is synchronous, so its submatrix view of dst is finished
                        // before dst is released.
                        dst.release()
                    }
                })
            }

            return mat
        }
    }

    /**
     * Only a mode of exactly "off" turns the flash on with the highlighted icon; any other mode,
     * null included, turns it off, and with no open camera it falls back to the off state.
     */
    fun toggleFlash() {
        camera.mCamera?.let {
            val parameters = camera.mCamera.parameters
            if (parameters.flashMode == "off") {
                camera.setFlash(true)
                iv_flash.setImageResource(R.mipmap.mirorix_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
            } else {
                camera.setFlash(false)
                iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
            }
            return
        }
        camera.setFlash(false)
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }

    override fun onDestroy() {
        super.onDestroy()
        camera?.let {
            camera.disableView()
            camera.releaseCamera()
        }
        // Checked because reading an unassigned lateinit property throws.
        if (this::tensorflowUtils.isInitialized) {
            val session = tensorflowUtils.closeSession()
            Logger.debug(logTag, "释放模型资源$session")
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the icon and label are reset to off; the camera's flash setting is not changed
        // here.
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_card
    }

    /**
     * Mat(dst, saveidcard) is a view into dst without a copy, so the rectangle must lie inside
     * dst, and the bitmap takes the rectangle's size because matToBitmap needs matching
     * dimensions.
     */
    fun saveIdCardImage(dst: Mat) {
        val bmpRoi =
            Bitmap.createBitmap(saveidcard.width, saveidcard.height, Bitmap.Config.ARGB_8888)
        val imgRoi = Mat(dst, saveidcard)
        Utils.matToBitmap(imgRoi, bmpRoi)
        imagePath = BitmapUtils.saveBitmap(bmpRoi, "${System.currentTimeMillis()}_all.jpg")
        camera.disableView()
        p.uploadImage(imagePath)
    }

    fun processFrame(dst: Mat) {
        // Cached rectangles are reused only when rectidcard has positive width and height and
        // saveidcard positive height; otherwise both are recomputed from this frame and kept for
        // later captures.
        if (this::rectidcard.isInitialized && rectidcard.width > 0 && rectidcard.height > 0) {
            if (this::saveidcard.isInitialized && saveidcard.height > 0) {
                if (saveidcard.height > 0) {
                    saveIdCardImage(dst)
                    return
                }
            }
        }
        rectidcard = BitmapUtils.getCenterPreviewRect(camera, iv_round, dst)
        saveidcard = BitmapUtils.getCenterPreviewRect(camera, iv_round_alpha, dst)
        saveIdCardImage(dst)
    }

    fun finishWithResult(json: String) {
        GarvoRixMax.cardLinstener?.onSuccess(json)
        finish()
    }

    /**
     * The dialog is not cancelable, so the user must exit or retry, which reruns the permission
     * and OpenCV start to re-enable the preview stopped by saveIdCardImage.
     */
    fun showErrorDialog(errorMsg: String) {
        val builder = MsgDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage("获取数据失败")
        builder.setYes("重试") {
            checkCameraPermissions()
        }
        builder.setCancel("退出") {
            finish()
        }
        builder.show()
    }

    override fun createPresenter(): CardPresenter {
        return CardPresenter()
    }

    override fun initView(bundle: Bundle?) {
        camera.setCvCameraViewListener(cameraListener)
        iv_close.setOnClickListener {
            finish()
        }
        // Both the icon and the text only raise the flag; the next frame reaching onCameraFrame
        // does the capture.
        iv_capt.setOnClickListener { capturing = true }
        tv_capt.setOnClickListener { capturing = true }
        iv_flash.setOnClickListener {
            toggleFlash()
        }
        tv_flash.setOnClickListener {
            toggleFlash()
        }
        // Runs last so the frame listener is attached before the camera can be enabled.
        checkCameraPermissions()
    }
}
