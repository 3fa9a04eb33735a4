/*
 * Runs a camera screen that reads a vehicle VIN from live preview frames. OpenCV is loaded first,
 * then the camera permission is requested, and only then is the preview enabled. While the model
 * is loaded, every tenth portrait frame is rotated, cropped to a centre rectangle, scaled to
 * 240x40 and scored by the model; a score of 0.7 or more saves the crop and passes its path to the
 * presenter for upload, which stops the preview. The capture button sets a flag so that the next
 * frame is uploaded without scoring. Frame work runs on a shared fixed pool, so fields such as
 * vinRect, vinBitmap and retryCount are shared between that pool, the camera thread and the UI
 * thread.
 */
package com.garvorix.max_library.car_vin

import android.Manifest.permission
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.animation.Animation

import sdk.ocr.core.presenter.CarVinPresenter
import app.image.BitmapUtils
import app.util.Logger
import app.util.PermissionHelper
import b.b.a.v.UploadHelper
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

import kotlinx.android.synthetic.main.activity_car_vin.*

import org.json.JSONObject
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

class CarVinActivity :
    BaseActivity<CarVinPresenter>() {
    //帧计数
    private var frameCount = 0
    //上传vin重试次数
    @Volatile
    private var retryCount = 0
    //是否手工触发拍照
    @Volatile
    private var captureRequested = false
    //模型是否加载成功
    private var modelLoaded = false
    /**
     * Created only in loadModel, so recognizeVin and onDestroy check isInitialized before using
     * it.
     */
    private lateinit var tensorflowUtils: TensorflowUtils
    private var scanAnimation: Animation? = null
    /**
     * vinRect and vinBitmap are computed once from the first frame that needs them and then
     * reused; the bitmap has the rectangle's size because matToBitmap needs matching dimensions.
     */
    private lateinit var vinRect: Rect
    private lateinit var vinBitmap: Bitmap
    private val logTag = "CarVinActivity"
    /**
     * Path of the last saved jpg; reportSuccess sends it as "img".
     */
    private var savedImagePath = ""
    //初始化相机
    fun initCamera() {
        //设置监听
        camera.setCvCameraViewListener(cameraListener)
        //检查权限
        initOpenCv()
    }

    //初始化
    fun initOpenCv() {
        // initDebug tries the bundled native libraries; if that fails, loading is left to OpenCV
        // Manager asynchronously. Both paths end in onManagerConnected, which leads on to the
        // permission request.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(
                "3.4.11", applicationContext, openCvCallback
            )
        } else {
            openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    //初始化完成回调
    private val openCvCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(result: Int) {
            // Only result 0 leads on to the permission request; super.onManagerConnected runs
            // whatever the result.
            if (result == LoaderCallbackInterface.SUCCESS) {
                requestPermissionsBase(object : PermissionHelper.PermissionCallback {
                    // Refusing the camera permission closes the screen.
                    override fun onDenied(state: Int) {
                        this@CarVinActivity.finish()
                    }

                    override fun onGranted() {
                        camera.isFocusable = true
                        camera.setCameraPermissionGranted()
                        // enableView starts the preview, and with it the onCameraFrame callbacks.
                        camera.enableView()
                    }
                }, permission.CAMERA)
            }
            super.onManagerConnected(result)
        }
    }
    //切换闪光灯
    private fun toggleFlash() {
        // Flash is switched on only when a camera is open and its mode reads "off". Every other
        // case, including no camera, flash already on or any other mode, turns it off and resets
        // the icon and text.
        if (camera.mCamera != null) {
            val parameters = camera.mCamera.parameters
            if ("off" == parameters.flashMode) {
                camera.setFlash(true)
                iv_flash.setImageResource(R.mipmap.mirorix_open_flash)
                tv_flash.setTextColor(this@CarVinActivity.resources.getColor(R.color.garvorix_title_blue))
                return
            }
        }
        camera.setFlash(false)
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(this@CarVinActivity.resources.getColor(R.color.garvorix_white))
    }
    //摄像头回调
    private val cameraListener = object : CameraBridgeViewBase.CvCameraViewListener2 {
        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        // The unrotated frame is always returned for display; analysis works only on the rotated
        // copy, which is filled only in portrait.
        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            if (null != inputFrame) {
                val mat = inputFrame.rgba()
                if (null != mat) {
                    val rotateMat = Mat()
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) Core.rotate(
                        mat, rotateMat, Core.ROTATE_90_CLOCKWISE)  //将全屏的mat旋转90度，
                    if (isCaptureRequested()) {
                        // The flag is cleared before the upload so the following frame is not
                        // uploaded as well. The upload stops the camera, which must not happen on
                        // this (the camera's own) thread.
                        setCaptureRequested(false)
                        AppExecutors.getInstance().fixedPool.execute {
                            uploadVinImage(rotateMat)
                            rotateMat.release()
                        }
                        return mat

                    } else {
                        // Example with the model loaded: the counter goes 1 to 10, the tenth frame
                        // is submitted and the counter is reset to 0, giving one recognition per
                        // ten frames. Until the model loads, the counter keeps growing.
                        frameCount++
                        if (getFrameCount() >= 10 && isModelLoaded()) {
                            AppExecutors.getInstance().fixedPool.execute {
                                recognizeVin(rotateMat)
                                rotateMat.release()
                            }
                            setFrameCount(0)
                        } else {
                            // No task reads this frame's copy.
                            rotateMat.release()
                        }
                        return mat
                    }
                }
            }
            // A null frame or a null rgba result shows an empty Mat.
            return Mat()
        }
    }

    //手动输入
    private fun showManualInputDialog() {
        MsgDialog.Builder(this)
            .setMessage("确定手动输入VIN?")
            .setYes("确定") {
                it.dismiss()
                val json = JSONObject()
                // Type "2" tells the listener that manual entry was chosen. The screen closes even
                // when no listener is set.
                json.put("type", "2")
                if (GarvoRixMax.carVinLinstener != null) {
                    GarvoRixMax.carVinLinstener!!.onSuccess(json.toString())
                }
                finish()
            }
            .setCancel("取消", DismissAction)
            .show()
    }



    override fun onDestroy() {
        super.onDestroy()
        // The session exists only if loadModel ran, so it is closed only in that case.
        if (::tensorflowUtils.isInitialized) {
            val close = tensorflowUtils.closeSession()
            Logger.debug(logTag, "关闭模型$close")
        }
        camera.releaseCamera()
        scanAnimation?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Resets the flash controls to their off look.
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(this@CarVinActivity.resources.getColor(R.color.garvorix_white))
    }


    /**
     * 识别VIN码
     */
    private fun recognizeVin(rgbMat: Mat) {
        var bitmap: Bitmap? = null
        // The same lazy setup appears in uploadVinImage; whichever of the two runs first fixes the
        // crop rectangle.
        if (!::vinRect.isInitialized || !::vinBitmap.isInitialized) {
            vinRect = BitmapUtils.getCenterPreviewRect(camera, iv_round, rgbMat)
            vinBitmap = Bitmap.createBitmap(vinRect.width, vinRect.height, Bitmap.Config.ARGB_8888)
        }
        // 将Mat矩阵转换成Bitmap     ，此处的vinRect是用于确定截图图片的位置，vinBitmap是最终图片
        val subMat = Mat(rgbMat, vinRect)
        Utils.matToBitmap(subMat, vinBitmap)
        subMat.release()
        // The crop is scaled to 240x40 and sent to the model as base64.
        bitmap = Bitmap.createScaledBitmap(vinBitmap, 240, 40, true)
        val bitmapStr = BitmapUtils.bitmapToBase64(bitmap)
        if (!::tensorflowUtils.isInitialized) {
            return
        }
        // The result is split on commas; anything other than exactly two fields is ignored. The
        // first field is used as a score, and toFloat throws if it is not numeric.
        val runSession = tensorflowUtils.runSession(bitmapStr, 3)
        val strArr = runSession.split(",").toTypedArray()
        if (strArr.size != 2) {
            return
        }
        // Examples: 0.85 is uploaded; 0.40 with retryCount 0 is saved as a bad sample; 0.60 or
        // 0.20 are dropped.
        if (strArr[0].toFloat() < 0.7) {
            //重试次数小于1次,则进行保存
            if (retryCount < 1 && strArr[0].toFloat() > 0.30 && strArr[0].toFloat() < 0.50) {
                saveBadVinSample(rgbMat)
            }
            return
        }
        uploadVinImage(rgbMat)
    }

    //保存低置信度样本并上传
    fun saveBadVinSample(rgbMat: Mat) {
        // Counted before the upload starts, so later low scores no longer meet retryCount < 1 in
        // recognizeVin.
        retryCount++
        val subMat = Mat(rgbMat, vinRect)
        Utils.matToBitmap(subMat, vinBitmap)
        subMat.release()
        savedImagePath = BitmapUtils.saveBitmap(vinBitmap, "car_vin_bad.jpg")
        UploadHelper.upload(File(savedImagePath), "vin") {
            if (!it) {
                retryCount = if (retryCount-- < 0) 0 else retryCount
            }
        }
    }


    fun getRetryCount(): Int {
        return retryCount
    }

    fun isCaptureRequested(): Boolean {
        return captureRequested
    }

    fun getFrameCount(): Int {
        return frameCount
    }

    fun isModelLoaded(): Boolean {
        return modelLoaded
    }

    fun getLogTag(): String {
        return logTag
    }

    fun getTensorflowUtils(): TensorflowUtils {
        return tensorflowUtils
    }

    fun setFrameCount(frameCount: Int) {
        this.frameCount = frameCount
    }

    fun setRetryCount(retryCount: Int) {
        this.retryCount = retryCount
    }


    fun setModelLoaded(modelLoaded: Boolean) {
        this.modelLoaded = modelLoaded
    }

    fun setCaptureRequested(captureRequested: Boolean) {
        this.captureRequested = captureRequested
    }




    override fun getLayoutId(): Int {
        return R.layout.activity_car_vin
    }

    fun setTensorflowUtils(tensorflowUtils: TensorflowUtils) {
        this.tensorflowUtils = tensorflowUtils
    }






    override fun createPresenter(): CarVinPresenter {
        return CarVinPresenter()
    }

    override fun initView(savedInstanceState: Bundle?) {
        initCamera()
        iv_close.setOnClickListener(View.OnClickListener { view: View? ->
            finish()
        })
        // Only sets the flag; the next onCameraFrame does the upload.
        btn_capat.setOnClickListener { view: View? ->
            onCaptureToggled(true)
            setCaptureRequested(true)
        }
        iv_flash.setOnClickListener(View.OnClickListener { view: View? ->
            toggleFlash()
        })
        tv_flash.setOnClickListener(View.OnClickListener { view: View? ->
            toggleFlash()
        })
        iv_capt.setOnClickListener(View.OnClickListener { view: View? ->
            showManualInputDialog()
        })
        tv_capt.setOnClickListener { view: View? ->
            showManualInputDialog()
        }
        // Starts a scan-line animation with a 1500 ms cycle; onDestroy cancels it.
        scanAnimation = ScanAnimationUtils.startScanAnimation(iv_scan_line, 1500)
        p.requestSdkConfig("vin_code_ocr_sdk")
    }

    fun loadModel(url: String?, code: String) {
        // A null or empty url leaves the model unloaded, so frames are never scored.
        if (url == null || url.length == 0) return

        val executor = AppExecutors.getInstance().fixedPool
        executor.execute {
            setVinCode(code)
            Logger.info(logTag, "开始加载模型～")
            val startTime = System.currentTimeMillis()
            // 初始化TensorFlow
            if (!::tensorflowUtils.isInitialized) {
                setTensorflowUtils(TensorflowUtils())
            }
            // A result of 0 or 1 marks the model as loaded; any other value leaves modelLoaded
            // false. The elapsed time is logged in whole seconds, so 2500 ms shows as 2s.
            val result = tensorflowUtils.openSession(url)
            Logger.debug("模型文件", "初始化结果为: $result")
            if (result == 0 || result == 1) {//新的模型初始化返回0|1，说明模型可用
                setModelLoaded(true)
            }
            val endTime = System.currentTimeMillis()
            Logger.info(
                logTag,
                "加载模型结束～,耗时" + (endTime - startTime) / 1000 + "s"
            )
        }
    }

    /**
     * 上传VIN码识别图片
     */
    fun uploadVinImage(rgbMat: Mat) {
        if (!::vinRect.isInitialized || !::vinBitmap.isInitialized) {
            vinRect = BitmapUtils.getCenterPreviewRect(camera, iv_round, rgbMat)
            vinBitmap = Bitmap.createBitmap(vinRect.width, vinRect.height, Bitmap.Config.ARGB_8888)
        }
        val subMat = Mat(rgbMat, vinRect)
        Utils.matToBitmap(subMat, vinBitmap)
        subMat.release()
        savedImagePath =
            BitmapUtils.saveBitmap(vinBitmap, "car_vin" + System.currentTimeMillis() + ".jpg")
        // Stops frame delivery before the path is handed on, so no further frames are scored or
        // uploaded during the upload.
        camera.disableView()
        p.uploadVin(savedImagePath)
    }

    /**
     * 车架号识别成功,回调结果并关闭界面
     */
    fun reportSuccess(jsonData: String) {
        // Adds type "1" and the saved image path to the given data; JSONObject throws if jsonData
        // is not a JSON object.
        val json = JSONObject(jsonData).put("type", "1").put("img", savedImagePath)
        if (GarvoRixMax.carVinLinstener != null) {
            GarvoRixMax.carVinLinstener!!.onSuccess(json.toString())
        }
        this@CarVinActivity.finish()
    }

    fun setVinCode(vinCode: String) {}
    /**
     * 显示错误提示
     */
    fun showErrorDialog(errorcode: String, errorMsg: String) {
        val builder = MsgDialog.Builder(this@CarVinActivity)
        // Not cancelable, so the user must pick. Retry goes back through initOpenCv, the path that
        // ends in enableView and restarts the preview.
        builder.setCancelable(false)
        builder.setMessage(errorMsg)
        builder.setCancel("取消") {
            it.dismiss()
            this@CarVinActivity.finish()
        }
        builder.setYes("重试") {
            it.dismiss()
            this@CarVinActivity.initOpenCv()
        }
        builder.show()
    }

    fun onCaptureToggled(toggle: Boolean) {}

    companion object {
        /**
         * Dismiss-only handler for the manual-input dialog's cancel button.
         */
        private object DismissAction : (MsgDialog) -> Unit {
            override fun invoke(it: MsgDialog) {
                it.dismiss()
            }
        }
    }
}
