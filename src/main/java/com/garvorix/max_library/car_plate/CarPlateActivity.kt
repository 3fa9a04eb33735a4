/*
 * Runs a camera screen that scans licence plates. OpenCV frames arrive in cameraListener, and once
 * the model has loaded, every tenth frame goes to a background pool. There recognizePlate runs the
 * TensorFlow session on the cropped preview area and applies geometric thresholds. A passing
 * frame, or a manual capture, goes through savePlateImage to the presenter for recognition. The
 * camera starts only after the camera permission is granted and OpenCV has loaded, which
 * sdkCallback turns into enabling the view. Results go back through GarvoRixMax.carPlateLinstener
 * as JSON tagged type "1" for a scan or type "2" for manual entry, and then the screen closes.
 */
package com.garvorix.max_library.car_plate

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.view.animation.Animation

import common.app.core.presenter.PlatePresenter
import app.image.BitmapUtils
import b.b.a.v.UploadHelper
import app.util.Logger
import app.util.PermissionHelper
import common.app.core.utils.ScanAnimationUtils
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

import java.io.File

import kotlinx.android.synthetic.main.activity_carp_plate.*

import org.json.JSONObject
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

import kotlin.math.pow
import kotlin.math.sqrt

class CarPlateActivity : BaseActivity<PlatePresenter>() {

    /**
     * Crop area within the rotated frame, computed on first use from the preview and iv_round;
     * plateBitmap is allocated to its size and reused for every crop, so the two must always be
     * set together.
     */
    private lateinit var minRect: Rect

    /**
     * Set only by loadModel when openSession returns 0 or 1; until then no frame is passed to
     * recognizePlate.
     */
    private var detecting = false
    private var code: String? = null
    private lateinit var plateBitmap: Bitmap
    //扫描动画
    var scanAnimation: Animation? = null

    /**
     * Limits bad-plate uploads to one. It is written from pool threads and from the upload
     * callback.
     */
    @Volatile
    var processedCount = 0
    private val logTag = "CarVinActivity"

    //-------------------车牌识别
    private lateinit var tensorflowUtils: TensorflowUtils

    /**
     * Frames since the last recognition hand-off; touched only inside onCameraFrame.
     */
    private var frameCount = 0

    /**
     * Set by the capture button and cleared by the next camera frame, so one press saves one
     * frame.
     */
    @Volatile
    var capturing = false

    /**
     * Path of the last saved plate image; sendSuccess returns it under "img".
     */
    private var imagePath = ""

    override fun getLayoutId(): Int = R.layout.activity_carp_plate

    override fun onDestroy() {
        super.onDestroy()
        // The check is needed because tensorflowUtils is created only inside loadModel, and
        // reading an uninitialised lateinit throws.
        if (this::tensorflowUtils.isInitialized){
            val code = tensorflowUtils.closeSession()
            Logger.info(logTag, "关闭模型$code")
        }
        Logger.info("页面销毁", "页面销毁")
        camera.releaseCamera()
        scanAnimation?.cancel()

    }

    override fun createPresenter(): PlatePresenter {
        return PlatePresenter()
    }

    override fun initData(savedInstanceState: Bundle?) {
        initCamera()
        iv_close.setOnClickListener {
            finish()
        }
        btn_capat.setOnClickListener {
            capturing = true
        }
        iv_flash.setOnClickListener {
            toggleFlash()
        }
        tv_flash.setOnClickListener {
            toggleFlash()
        }
        // Manual entry reports type "2" with no plate data and closes the screen.
        iv_capt.setOnClickListener {
            val dialog = MsgDialog.Builder(this)
            dialog.setCancelable(true);
            dialog.setMessage("确定手动输入?")
            dialog.setCancel("取消", {
                it.dismiss()
            })
            dialog.setYes("确定", {
                it.dismiss()
                val result = JSONObject().also {
                    it.put("type", "2")
                }
                GarvoRixMax.carPlateLinstener?.onSuccess(result.toString())
                finish()
            })
            dialog.show()
        }
        p.loadModelInfo("license_plate_ocr_sdk")
        //扫描动画
        scanAnimation = ScanAnimationUtils.startScanAnimation(iv_scan_line, 1500)
    }

    /**
     * 相机初始化
     */
    fun initCamera() {
        //设置相机回调
        camera.setCvCameraViewListener(cameraListener)
        //请求权限并初始化sdk
        requestPermissions()
    }

    private fun requestPermissions() {
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {
            override fun onDenied(state: Int) {
                finish()
            }

            override fun onGranted() {
                // initDebug tries the bundled OpenCV first; if that fails, the async loader calls
                // sdkCallback later, so either way sdkCallback is what enables the camera.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, sdkCallback)
                } else {// 若sdk已经为初始化状态无需初始化，直接调用成功回调
                    sdkCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

        }, Manifest.permission.CAMERA
            )

    }

    /** SDK初始化回调 */
    private val sdkCallback = object : BaseLoaderCallback(this) {
        // Only a SUCCESS status enables the camera view; any other status leaves the preview off.
        override fun onManagerConnected(status: Int) {
            if (status == LoaderCallbackInterface.SUCCESS) {
                camera.apply {
                    isFocusable = true
                    setCameraPermissionGranted()
                    enableView()
                }
                super.onManagerConnected(status)
            }
        }

    }

    /** 相机回调 */
    private val cameraListener = object : CameraBridgeViewBase.CvCameraViewListener2 {
        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        // Runs on the camera thread for every frame. Analysis gets a separate rotated Mat, so the
        // returned frame can be drawn while a pool task still holds its copy.
        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            inputFrame?.let {
                it.rgba()?.apply {
                    //处理相机旋转问题
                    val mat = Mat()
                    // In any other orientation, mat stays empty as created.
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Core.rotate(this, mat, Core.ROTATE_90_CLOCKWISE)
                    }
                    //捕获
                    if (capturing) {
                        // Cleared before queueing so the following frames do not capture again.
                        capturing = false
                        AppExecutors.getInstance().fixedPool.execute {
                            // 执行耗时操作
                            savePlateImage(mat)
                            mat.release()
                        }
                    } else {
                        //隔帧识别
                        frameCount++
                        if (frameCount >= 10 && detecting) {
                            // Hands off every tenth frame, but only while detecting; each queued
                            // task owns and releases its mat.
                            AppExecutors.getInstance().fixedPool.execute {
                                // 执行耗时操作
                                recognizePlate(mat)
                                mat.release()
                            }

                            // Reset only on a hand-off; while detecting is false, the count keeps
                            // growing with no effect.
                            frameCount = 0
                        } else {
                            // No task reads this frame's copy.
                            mat.release()
                        }
                    }
                    // The unrotated frame is returned for display.
                    return this
                }
            }
            // A null frame or a null rgba yields an empty Mat.
            return Mat()
        }
    }

    // 闪光灯
    fun toggleFlash() {
        // The flash turns on only when a camera exists and its mode is off; every other case,
        // including a null camera, falls through to switching it off.
        if (camera.mCamera != null) {
            val params = camera.mCamera.parameters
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

    /**1.校验图片
     * 符合要求时捕获车牌
     */
    private fun recognizePlate(mat: Mat) {
        // Runs on the first analysed frame and fixes the crop for the rest of the session.
        if (!this::minRect.isInitialized) {
            minRect = BitmapUtils.getCenterPreviewRect(camera, iv_round, mat)
            plateBitmap = Bitmap.createBitmap(minRect.width, minRect.height, Bitmap.Config.ARGB_8888)
        }
        val detectMat = Mat(mat, minRect)
        Utils.matToBitmap(detectMat, plateBitmap)
        detectMat.release()

        //缩放到tf指定大小 [192,64]
        val resizedBase64 = Bitmap.createScaledBitmap(plateBitmap, 192, 64, true)
        val base64Data = BitmapUtils.bitmapToBase64(resizedBase64)

        // The result is split on commas and must have 9 fields. Field 8 is compared as a score,
        // and fields 0–7 are used below as four (x, y) points.
        val result = tensorflowUtils.runSession(base64Data, 2)
        val results = result.split(",")
        if (results.size != 9) {
            Logger.info(logTag,"图片不符合要求")
            return
        } else {
            // Scores below 0.95 reject the frame. Between 0.75 and 0.95 the crop is also kept as a
            // bad sample: for example, 0.8 saves and returns, while 0.5 only returns.
            if (results[8].toFloat() < 0.95) {
                Logger.info(logTag,"图片不是车牌")
                if (results[8].toFloat() <0.95 && results[8].toFloat() > 0.75) {
                    saveBadPlate(mat)
                }
                return
            }
            //2.阈值校验图片
            if (results[2].toFloat() - results[0].toFloat() < 0.2 || results[4].toFloat() - results[6].toFloat() < 0.2) {
                Logger.info(logTag,"图片占比不够")
                return
            }
            // Each point must lie in its own window: for example, point 0 needs x in (0.1, 0.6)
            // and y in (0.1, 0.5). The points 0–1 and 2–3 must also be more than 0.15 apart.
            val result = FloatArray(results.size)
            results.forEachIndexed { index, s ->
                result[index] = s.toFloat()
            }
            //单值阈值校验
            if (((result[0] > 0.1) && (result[1] > 0.1)
                        && (result[0] < 0.6) && (result[1] < 0.5))
                && (result[2] > 0.4 && result[3] > 0.1
                        && (result[2] < 0.9 && result[3] < 0.5))
                && (result[4] > 0.4 && result[5] > 0.5
                        && (result[4] < 0.9 && result[5] < 0.9))
                && (result[6] > 0.1 && result[7] > 0.5
                        && (result[6] < 0.6 && result[7] < 0.9))
                && (sqrt((result[2] - result[0]).toDouble().pow(2) + (result[3] - result[1]).toDouble().pow(2)) > 0.15)
                && (sqrt((result[5] - result[7]).toDouble().pow(2) + (result[4] - result[6]).toDouble().pow(2)) > 0.15)
            ) {
                // Distance from point 1 to point 2 divided by the distance from point 0 to point
                // 1. The test rate_w / 3 < 0.4 means the ratio is below 1.2; for example, 0.9
                // gives 0.3 and passes.
                val rate_w =
                    sqrt((result[3] - result[5]).toDouble().pow(2) + (result[2] - result[4]).toDouble().pow(2)) / sqrt((result[2] - result[0]).toDouble().pow(2) + (result[3] - result[1]).toDouble().pow(2))

                if ( rate_w / 3.0 < 0.4) {
                    val rate_h =
                        sqrt((result[3] - result[5]).toDouble().pow(2) + (result[2] - result[4]).toDouble().pow(2)) / sqrt((result[2] - result[0]).toDouble().pow(2) + (result[3] - result[1]).toDouble().pow(2))

                    // rate_h / 3 > 0.17 means the ratio is above 0.51, so 0.9 (0.3) passes and the
                    // frame is saved.
                    if (rate_h / 3.0  > 0.17 ) {
                        Logger.info(logTag,"图片符合要求")
                        // Saving runs on this pool thread and also turns the camera view off.
                        savePlateImage(mat)
                        return
                    }
                }

            }


        }

    }

    private fun saveBadPlate(mat: Mat) {
        // Once one bad sample has been taken, later ones are skipped. saveBadPlate relies on
        // minRect having been set by recognizePlate just before.
        if (processedCount >= 1){
            return
        }
        processedCount++
        val detectMat = Mat(mat, minRect)
        Utils.matToBitmap(detectMat, plateBitmap)
        detectMat.release()
        val path = BitmapUtils.saveBitmap(plateBitmap, "car_plate_bad.jpg")
        // 上传Bitmap
        UploadHelper.upload(File(path), "plate") { isFinished ->
            if (!isFinished){
                // The postfix decrement compares the old value and then lowers the count, so on a
                // failed upload 1 becomes 0 and a later bad frame may upload again. A successful
                // upload leaves the count at 1.
                processedCount = if (processedCount-- < 0) 0 else processedCount
            }
        }
    }

    //捕获车牌
    private fun savePlateImage(mat: Mat) {
        // A manual capture can come before any recognition has set up the crop.
        if (!this::minRect.isInitialized) {
            minRect = BitmapUtils.getCenterPreviewRect(camera, iv_round, mat)
            plateBitmap = Bitmap.createBitmap(minRect.width, minRect.height, Bitmap.Config.ARGB_8888)
        }
        val detectMat = Mat(mat, minRect)
        Utils.matToBitmap(detectMat, plateBitmap)
        detectMat.release()
        // The timestamp in the name gives each capture its own file.
        imagePath = BitmapUtils.saveBitmap(plateBitmap, "car_plate_"+System.currentTimeMillis()+".jpg")
        // Stops frames, so no further recognition or capture happens. The retry in showError turns
        // the view back on through requestPermissions and sdkCallback.
        camera.disableView()
        p.recognizePlateImage(imagePath)
    }

    /**
     * 加载模型
     */
    fun loadModel(path: String?, code: String) {
        // A null or empty path returns at once and leaves detecting false.
        if (path == null || path.isEmpty()) return
        AppExecutors.getInstance().fixedPool.execute {
            this.code = code
            Logger.debug(logTag, "开始加载模型～")
            val startTime = System.currentTimeMillis()
            // An existing helper is reused when loadModel is called again.
            if (!this::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            val openSession = tensorflowUtils.openSession(path)
            Logger.info("模型文件", "初始化结果为: $openSession")
            // Any other openSession result leaves detecting unchanged, so frames are never
            // analysed.
            if (openSession == 0 || openSession == 1) {
                detecting = true
            }
            val endTime = System.currentTimeMillis()
            val timeDifference = endTime - startTime
            Logger.debug(logTag, "加载模型结束～,耗时${timeDifference / 1000}s")
        }
    }


    fun sendSuccess(jsonData:String) {
//车牌号类型为 1.第一次扫描到车牌，返回 || 2.手动输入车牌，返回
        val finalResult = JSONObject(jsonData).put("type","1").put("img", imagePath)
        GarvoRixMax.carPlateLinstener?.onSuccess(finalResult.toString())
        finish()

    }

    /**
     * Cancel closes the screen. Retry restarts the permission and OpenCV sequence, which
     * re-enables the camera view.
     */
    fun showError(errorcode: String, errorMsg: String) {
        val dialog = MsgDialog.Builder(this)
        dialog.setCancelable(false);
        dialog.setMessage(errorMsg)
        dialog.setCancel("取消", {
            it.dismiss()
            finish()
        })
        dialog.setYes("重试", {
            it.dismiss()
            requestPermissions()
        })
        dialog.show()
    }

    override fun onPause() {
        super.onPause()

        // Only the icon and text are reset to the off look; setFlash is not called here.
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }

}
