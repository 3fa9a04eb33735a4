/*
 * Runs a camera screen that shows a live OpenCV preview once camera permission is granted and
 * OpenCV is loaded. After one of two capture buttons is tapped, it crops a frame and sends it to
 * the presenter for upload. Control flows from initView to requestCameraPermission, then to
 * openCvCallback, which enables the camera view; every frame then passes through onCameraFrame.
 * The capturing and resultFlag fields carry a tap from the UI thread to the frame callback, which
 * hands a copy of the frame to detectVehicle on a pool thread.
 */
package com.garvorix.max_library.car_driver

import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import sdk.lib.core.presenter.CarDriverPresenter
import app.image.BitmapUtils
import sdk.base.core.util.DialogUtils
import app.util.Logger
import app.util.PermissionHelper
import common.app.core.utils.ScanAnimationUtils
import app.util.AppExecutors
import sdk.core.app.widget.dialog.ExampleDialog

import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.view.TextJavaCamerView

import org.opencv.core.Rect
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader

import java.io.File

import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

class CarDriverActivity : BaseActivity<CarDriverPresenter>() {

    val tag = "DrivingActivity"
    var frameCount = 0
    private var scanAnimation: Animation? = null
    /**
     * Set by the button listeners and read and cleared in onCameraFrame on the camera's frame
     * thread; volatile makes the tap visible there.
     */
    @Volatile
    var capturing = false
    /**
     * Stays -1 until a tap: btn_capt sets 0, btn_capt_back sets 1, and detectVehicle sends it as
     * the string "0" or "1".
     */
    var resultFlag: Int = -1//正面或反面的标准
    /**
     * Computed from the first frame that reaches the null check, then reused for every later frame
     * and every crop in detectVehicle.
     */
    var region: Rect? = null
    private lateinit var tensorflowUtils: TensorflowUtils
    private val openCvCallback =
        object : BaseLoaderCallback(this) {
            override fun onManagerConnected(code: Int) {
                // Only code 0 sets up the camera view; super runs for every code.
                if (code == LoaderCallbackInterface.SUCCESS) {
                    findViewById<TextJavaCamerView>(R.id.cameraview).isFocusable = true
                    findViewById<TextJavaCamerView>(R.id.cameraview).setCameraPermissionGranted()
                    findViewById<TextJavaCamerView>(R.id.cameraview).enableView()
                }
                super.onManagerConnected(code)
            }
        }
    private val cameraListener: CvCameraViewListener2 = object : CvCameraViewListener2 {
        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        // Returns the camera's own RGBA frame for display, unrotated; the rotated copy serves only
        // the region and the capture. With no input frame, an empty Mat is returned.
        override fun onCameraFrame(inputFrame: CvCameraViewFrame?): Mat {
            frameCount++


            if (inputFrame != null) {
                val frame = inputFrame.rgba()
                if (null != frame) {
                    val correctMat = Mat()

                    // 竖屏时校正画面方向
                    if (Configuration.ORIENTATION_PORTRAIT == resources.configuration.orientation) {
                        Core.rotate(frame, correctMat, Core.ROTATE_90_CLOCKWISE)
                    }

                    if (null == region) {
                        region = BitmapUtils.getCenterPreviewRect(
                            findViewById(R.id.cameraview),
                            findViewById(R.id.ll_content),
                            correctMat
                        )
                    }
                    if (capturing) {
                        capturing = false
                        // capturing is cleared before the work is queued, so each tap sends one
                        // frame to detection instead of one per camera frame. The clone, taken
                        // here, gives the background task its own Mat, independent of the
                        // per-frame correctMat, which is released below.
                        val captured = correctMat.clone()
                        AppExecutors.getInstance().fixedPool.execute { this@CarDriverActivity.detectVehicle(captured) }
                    }
                    // Released on every frame, after any clone, so per-frame buffers do not pile
                    // up.
                    correctMat.release()
                    return frame
                }
            }
            return Mat()
        }
    }

    private fun requestCameraPermission() {
        requestPermissionsBase(
            object : PermissionHelper.PermissionCallback {
                override fun onGranted() {
                    // initDebug tries OpenCV bundled with the app; if that fails, initAsync
                    // requests library version 3.4.11 and calls openCvCallback later. Otherwise
                    // the callback is called directly with SUCCESS, so both paths enable the
                    // camera view the same way.
                    if (!OpenCVLoader.initDebug()) {
                        OpenCVLoader.initAsync("3.4.11", applicationContext, openCvCallback)
                    } else {
                        openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                    }
                }

                // Any denial closes the screen; the state value is not inspected.
                override fun onDenied(state: Int) {
                    finish()
                }
            }, android.Manifest.permission.CAMERA,
            android.Manifest.permission.CAMERA
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        (findViewById<TextJavaCamerView>(R.id.cameraview))?.let {
            it.disableView()
        }
        scanAnimation?.cancel()
        Logger.debug(tag, "页面销毁")
    }

    /**
     * @return 布局
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_driver
    }

    /**
     * 上传成功
     */
    fun sendResult(jsonData: String) {
        // The result reaches the listener held in GarvoRixMax.carDriver only when one is set; the
        // screen finishes either way.
        GarvoRixMax.carDriver?.let {
            it.onSuccess(jsonData)
        }
        finish()
    }

    override fun createPresenter(): CarDriverPresenter {
        return CarDriverPresenter()
    }

    override fun initView(savedInstanceState: Bundle?) {
        requestCameraPermission()
        // Kept in a field so onDestroy can cancel it.
        scanAnimation =
            ScanAnimationUtils.startScanAnimation(findViewById(R.id.iv_scan_line), 4000)
        // Each button only raises capturing and picks the side flag; the capture itself happens on
        // the next camera frame.
        findViewById<Button>(R.id.btn_capt).setOnClickListener {
            capturing = true
            resultFlag = 0
        }
        findViewById<Button>(R.id.btn_capt_back).setOnClickListener {
            capturing = true
            resultFlag = 1
        }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_example).setOnClickListener {
            val ticketDialog = ExampleDialog(context)
            ticketDialog.setImage(R.drawable.garvorix_car_driving_ex)
            ticketDialog.show()
        }
        // The listener is attached here, but frames arrive only after openCvCallback enables the
        // view.
        findViewById<TextJavaCamerView>(R.id.cameraview).setCvCameraViewListener(cameraListener)
    }

    /**
     * Runs on a pool thread and owns frame, the clone made in onCameraFrame, releasing it on both
     * the success and the failure path.
     */
    private fun detectVehicle(frame: Mat) {
        try {
            // The TensorflowUtils object is created on the first capture and reused; its session
            // is opened on each call and closed afterwards.
            if (!::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            // Resolves to vehicle_detect.pb inside the external cache directory, e.g.
            // /cache/vehicle_detect.pb when that directory is /cache.
            val modelFile =
                String.format("%s" + File.separator + "vehicle_detect.pb", externalCacheDir?.absolutePath)
            val result = tensorflowUtils.openSession(modelFile)
            Logger.info(tag, "第一个模型(驾驶证检测)加载结果为:$result")
            // This Mat constructor gives a view of the region inside frame that shares its pixels
            // instead of copying them.
            val mat = Mat(frame, region)

            // matToBitmap needs a bitmap of matching size, so a 400x300 region gives a bitmap 400
            // wide and 300 high.
            val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(mat, bitmap)
            // The file name is the current time in milliseconds, so each capture writes a new
            // JPEG. The same bitmap is also Base64-encoded, and both go to the presenter with the
            // side flag.
            val filePathTest = BitmapUtils.saveBitmap(bitmap, "${System.currentTimeMillis()}.jpg")
            val bitmapToBase64Test = BitmapUtils.bitmapToBase64(bitmap)
            // Stops the preview before the upload, so no further frames arrive while the presenter
            // works.
            findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
            p.uploadImage(filePathTest, bitmapToBase64Test, resultFlag.toString())//正反面
        }catch(e:Throwable){
            tensorflowUtils.closeSession()
            frame.release()
            throw e
        }

        tensorflowUtils.closeSession()
        frame.release()
    }


    /**
     * 显示错误
     *
     * @param errorString
     */
    fun showError(errorString: String) {
        DialogUtils.showDialog(
            context,
            "错误",
            errorString,
            object : DialogUtils.DialogCallback {
                override fun onCancel() {
                    finish()
                }

                // 确定 closes the screen (a dismiss listener would also run after 重试).
                override fun onConfirm() {
                    finish()
                }

                override fun onRetry() {
                    // Retry runs the whole permission request again, which then loads the SDK or
                    // calls onManagerConnected(0).
                    requestCameraPermission()
                }
            }
        )
    }
}
