/*
 * Runs a camera screen that captures one preview frame of a bank card when asked, crops it, saves
 * it as a JPEG and passes the file path to p.recognizeImage. Granting permissions loads OpenCV,
 * and the load callback enables the preview. After that, every frame passes through
 * cameraListener. When a capture click has set isCapturing, the frame is cloned and handed to a
 * pool thread, which rotates it and runs processFrame, then saveCardImage. isCapturing is shared
 * between the UI thread and the camera thread. returnResult sends JSON to the listener on
 * GarvoRixMax and closes the screen, while showErrorDialog offers a retry through
 * requestCameraPermissions.
 */
package com.garvorix.max_library.bank_card

import android.Manifest
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle

import max.sdk.core.presenter.BankCardPresenter
import app.image.BitmapUtils
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors
import app.ui.dialog.MsgDialog

import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax

import kotlinx.android.synthetic.main.activity_bank_card.*

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect

class BankCardActivity : BaseActivity<BankCardPresenter>() {

    /**
     * Incremented once per preview frame, on the camera thread, in onCameraFrame.
     */
    var frameCount: Int = 0//预览的帧数
    /**
     * Set to true by capture clicks on the UI thread, then read and cleared on the camera thread,
     * so it is volatile. It is cleared before cloning, so one click captures exactly one frame.
     */
    @Volatile
    var isCapturing = false//拍摄按钮标识

    /**
     * onDestroy checks isInitialized, so closeSession runs only once this has been assigned.
     */
    private lateinit var tensorflowUtils: TensorflowUtils
    /**
     * Built from iv_round against the rotated frame on the first capture, then reused on later
     * captures.
     */
    private lateinit var rectidcard: Rect//预览框区域
    /**
     * Built from iv_round_alpha. It sets both the crop area and the bitmap size in saveCardImage.
     */
    private lateinit var saveidcard: Rect//保存图像的裁剪区域
    val tag = "IdCardActivity"


    /**
     * Only SUCCESS is handled. The view is made focusable, marked as permitted, and enableView
     * starts delivering frames to cameraListener.
     */
    private val openCvLoaderCallback = object : BaseLoaderCallback(this) {

        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    super.onManagerConnected(status)
                    with(camera) {
                        this.isFocusable = true
                        this.setCameraPermissionGranted()
                        this.enableView()
                    }
                }
            }
        }
    }

    /**
     * Asks for camera and storage permissions. initDebug tries to load the bundled OpenCV library,
     * and if that fails, initAsync loads it through the manager. Denying any permission closes the
     * activity.
     */
    fun requestCameraPermissions() {
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {

            override fun onGranted() {
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, openCvLoaderCallback)

                } else {
                    // When the library is already loaded, the callback is called directly so the
                    // same path enables the preview.
                    openCvLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            override fun onDenied(state: Int) {
                finish()
            }
        }
            ,
            Manifest.permission.CAMERA
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
        )

    }

    private val cameraListener =
            object : CameraBridgeViewBase.CvCameraViewListener2 {

                override fun onCameraViewStopped() {
                }

                // The frame returned here is what the preview shows. A null inputFrame gives an
                // empty Mat.
                override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
                    frameCount++
                    val frame = inputFrame?.rgba() ?: Mat()
                    if (isCapturing) {
                        isCapturing = false
                        // The clone is taken here, before the camera writes its next frame into
                        // the buffer of the one returned to the preview view; the background task
                        // releases it.
                        val captured = frame.clone()
                        // 拍下的帧交给后台线程处理
                        AppExecutors.getInstance().fixedPool.execute {
                            // Rotating 90 degrees clockwise swaps the sides, so a 1280x720 frame
                            // becomes 720x1280. transformed is released only after processFrame
                            // returns, because saveCardImage reads a submatrix that shares its
                            // data.
                            val transformed = Mat()
                            Core.rotate(captured, transformed, Core.ROTATE_90_CLOCKWISE)
                            captured.release()
                            processFrame(transformed)
                            transformed.release()
                        }

                    }
                    return frame
                }

                override fun onCameraViewStarted(width: Int, height: Int) {
                }
            }

    /**
     * The decision comes from the camera's actual flash mode, not a stored flag. If the mode is
     * off, the flash is switched on. Any other mode, or a null mCamera, switches it off and
     * restores the white icon.
     */
    fun toggleFlash() {
        if (camera.mCamera != null) {
            val hardwareCamera = camera.mCamera
            val params = hardwareCamera.parameters
            if (params.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                camera.setFlash(true)
                iv_flash.setImageResource(R.mipmap.mirorix_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
                return
            }
        }
        camera.setFlash(false)
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))


    }

    /**
     * Stops the view and releases the camera first, then closes the model session and logs what
     * closeSession returns.
     */
    override fun onDestroy() {
        super.onDestroy()
        camera?.run {
            this.disableView()
            this.releaseCamera()
        }
        if (::tensorflowUtils.isInitialized) {
            Logger.debug(tag, "释放模型资源" + tensorflowUtils.closeSession())
        }
    }

    /**
     * Puts the flash icon and label back to their off look.
     */
    override fun onPause() {
        super.onPause()
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_bank_card
    }

    /**
     * Written on the pool thread in saveCardImage, hence volatile.
     */
    @Volatile
    private var imagePath: String = ""

    /**
     * Mat(dst, saveidcard) is a view into dst without copying. The bitmap is made the same size as
     * the rectangle so matToBitmap sizes match, for example 600x380 for a 600x380 area. The
     * preview is then disabled so no further frames arrive.
     */
    fun saveCardImage(dst: Mat) {
        val width = saveidcard.width
        val height = saveidcard.height
        var bmp: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

        val image = Mat(dst, saveidcard)

        Utils.matToBitmap(image, bmp)
        imagePath = BitmapUtils.saveBitmap(bmp, "${System.currentTimeMillis()}_all.jpg")
        camera.disableView()
        p.recognizeImage(imagePath)
    }

    override fun createPresenter(): BankCardPresenter {
        return BankCardPresenter()
    }

    /**
     * The listener is set before permissions are requested, so it is in place before enableView
     * can run. The icon and the label of each button share one handler.
     */
    override fun initView(savedInstanceState: Bundle?) {
        camera.setCvCameraViewListener(cameraListener)
        iv_close.setOnClickListener { finish() }
        iv_capt.setOnClickListener { isCapturing = true }
        tv_capt.setOnClickListener { isCapturing = true }
        iv_flash.setOnClickListener { toggleFlash() }
        tv_flash.setOnClickListener { toggleFlash() }

        requestCameraPermissions()

    }


    /**
     * 获取屏幕矩形方框
     *
     */
    fun processFrame(mat: Mat) {

        //将输入帧的尺寸记录，方便调用OpenCV裁剪图像
        if (!(::rectidcard.isInitialized && rectidcard.width > 0
                        && rectidcard.height > 0 && ::saveidcard.isInitialized && saveidcard.height > 0
                        && saveidcard.height > 0)) {
            // Runs when either rectangle is unset or has zero size. The rectangles are then
            // computed once from the overlay views and the frame, and both branches save the card
            // image.
            rectidcard = BitmapUtils.getCenterPreviewRect(camera, iv_round, mat)
            saveidcard = BitmapUtils.getCenterPreviewRect(camera, iv_round_alpha, mat)
            saveCardImage(mat)
        } else {
            saveCardImage(mat)
        }
    }




    /**
     * The JSON goes to the listener only if one is set, but the screen closes either way.
     */
    fun returnResult(json: String) {
        GarvoRixMax.bankCardLinstener?.apply {
            this.onSuccess(json)

        }
        finish()
    }


    /**
     * The dialog cannot be cancelled. Retry runs the permission and OpenCV path again, which
     * enables the preview that saveCardImage disabled. Exit closes the screen.
     */
    fun showErrorDialog(errorMsg: String) {
        val builder = MsgDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage("获取数据失败")
        builder.setYes("重试") {
            requestCameraPermissions()
        }
        builder.setCancel("退出") {
            finish()
        }
        builder.show()
    }
}
