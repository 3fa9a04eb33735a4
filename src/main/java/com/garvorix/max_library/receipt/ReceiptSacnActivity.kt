/*
 * Runs an invoice scanner over an OpenCV camera preview: each frame is rotated to portrait if
 * needed, cropped to an on-screen rectangle, and then either saved on a button tap or, every tenth
 * frame, passed to a TensorFlow detector that either shows a framing hint or saves the crop
 * itself. Frames arrive on the camera thread, the heavy work runs on a fixed pool, and the
 * volatile capturing and detecting flags coordinate the two. A saved path goes to the presenter's
 * recognizeReceipt. parseInvoiceJson turns a recognition response into checkReceipt arguments, and
 * reportResult or reportServerError then return resultJson to the listener and close the screen.
 * Startup order is initSdk (load OpenCV, ask for the camera permission, enable the view), then
 * fetchModel.
 */
package com.garvorix.max_library.receipt

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.view.View

import sdk.base.core.presenter.ReceiptPresenter
import app.image.BitmapUtils
import sdk.base.core.util.DialogUtils
import app.image.TriangleUtils
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors

import app.util.ToastUtils

import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax

import kotlinx.android.synthetic.main.activity_receipt_sacn.*

import org.json.JSONObject
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect

/**
 * 发票扫描activity类
 */
class ReceiptSacnActivity : BaseActivity<ReceiptPresenter>() {

    /**
     * Set by saveCapturedFrame or detectReceipt to the saved JPEG path; stays empty until a frame
     * has been saved, and is read back into the result JSON.
     */
    private var imagePath = ""

    // TensorFlow模型是否加载完成
    private var modelLoaded = false

    /**
     * Assigned only in parseInvoiceJson, so reportResult and reportServerError throw an
     * uninitialized-property error if they run before a response has been parsed.
     */
    private lateinit var resultJson: JSONObject

    // 裁剪区域
    var frameInfo: Rect? = null
    /**
     * Counts camera frames and is reset to 0 whenever a detection starts, so detection runs at
     * most once per ten frames.
     */
    var frameCount = 0

    /**
     * Written true by the capture button on the UI thread and cleared by the camera thread;
     * volatile so the camera thread sees the tap on its next frame.
     */
    @Volatile
    var capturing = false

    /**
     * Set while a detection task runs, so frames start no other one until it ends.
     */
    @Volatile
    var detecting = false

    val TAG = "ReceiptSacnActivity"
    /**
     * The session is opened in loadModel, run from pool threads in detectReceipt and closed in
     * onDestroy.
     */
    private val tensorflowUtils: TensorflowUtils = TensorflowUtils()
    override fun createPresenter(): ReceiptPresenter? {
        return ReceiptPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_receipt_sacn
    }

    override fun initData(savedInstanceState: Bundle?) {
        cameraview.run {
            setCvCameraViewListener(object : CameraBridgeViewBase.CvCameraViewListener2 {
                override fun onCameraViewStarted(width: Int, height: Int) {
                }

                // Returns the unmodified RGBA frame for display. The rotated copy processMat
                // belongs to whichever branch uses it and is released there, or released at once
                // when no branch uses it.
                override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
                    frameCount++
                    inputFrame?.run {

                        val originalMat = rgba()
                        originalMat?.let {
                            // 拿到原始mat
                            val processMat = Mat()
                            // In portrait the frame is rotated into processMat; the crop rectangle
                            // and all later work use this rotated copy, not the displayed frame.
                            val config = this@ReceiptSacnActivity.resources.configuration
                            // 检测是否是竖屏
                            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                Core.rotate(it, processMat, Core.ROTATE_90_CLOCKWISE) // 顺时针旋转90°
                            }
                            // 初始化基础信息
                            if (frameInfo == null) {
                                //  计算裁剪区域
                                frameInfo = BitmapUtils.getDisplayRect(cameraview, processMat)
                            }
                            // 拍照操作,需要获取到裁剪区域的处理
                            if (capturing) {
                                // Cleared before dispatch so one tap saves exactly one frame; a
                                // capture also skips detection for this frame.
                                capturing = false

                                // 这里保存数据到本地,然后进行识别
                                AppExecutors.getInstance().fixedPool.execute {
                                    // The pool task owns processMat and releases it only after the
                                    // crop has been copied into a bitmap and saved.
                                    saveCapturedFrame(processMat)
                                    processMat.release()
                                }
                                return it
                            }

                            // 检查model加载是否完成
                            if (modelLoaded && frameCount >= 10 && !detecting) {
                                //控制检测频率
                                frameCount = 0
                                // Set before dispatch so later frames cannot start a second task
                                // while this one runs; the task clears it after detectReceipt
                                // returns. For example, with the model loaded and no detection
                                // running, frames 1–9 only release their copy, frame 10 starts
                                // detection, and the count restarts from 0.
                                detecting = true
                                // 自动检测流程,这里也需要获取到裁剪区域的处理
                                AppExecutors.getInstance().fixedPool.execute {
                                    // 利用TensorFlow模型识别
                                    detectReceipt(processMat)
                                    processMat.release()
                                    detecting = false
                                }
                            } else {
                                // Neither captured nor detected: nothing reads this frame's copy.
                                processMat.release()
                            }
                            return it
                        }
                    }

                    // Reached when the frame or its RGBA matrix is null; an empty matrix is shown
                    // instead.
                    return Mat()
                }

                override fun onCameraViewStopped() {
                }

            })

        }

        // 初始化OpenCV后申请权限并开启相机
        initSdk()
        // Requests the model named invoice_detect_sdk from the presenter; detection stays off
        // until loadModel succeeds.
        p.fetchModel("invoice_detect_sdk")
    }

    /**
     * 回传结果并退出界面
     */
    fun reportResult(json: String) {
        // Adds the check state and the image path to the parsed recognition JSON, hands its text
        // to the listener if one is set, and closes the screen.
        resultJson.put("chaeck_receipt_state", json)
        resultJson.put("imgPath", imagePath)
        GarvoRixMax.receiptLinstener?.run {
            onSuccess(resultJson.toString())
        }
        finish()
    }

    /**
     * Shows a failure dialog whose retry button runs initSdk again, reloading OpenCV and
     * re-requesting the camera.
     */
    fun showErrorDialog(errorMsg: String) {
        DialogUtils.showDialog(
            this, 0, "失败", errorMsg,
            "重试", object : DialogUtils.DialogCallback {
                override fun onConfirm() {
                    initSdk()
                }

                override fun onCancel() {

                }

                override fun onDismiss() {

                }

            })
    }

    /**
     * The capture button only raises a flag, and the next camera frame performs the grab. The
     * capture button becomes visible when the 7-unit tutorial timer reports that it is over.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iv_close.setOnClickListener { //关闭
            finish()
        }
        ll_capt.setOnClickListener { //拍照
            capturing = true
        }
        // 切换闪光灯
        ll_flash.setOnClickListener {
            toggleFlash()
        }

        //设置默认教程时长
        startDonwTime(7f, CaptureTimerCallback())

    }

    /**
     * Runs on a pool thread. It stops the preview, copies the frameInfo sub-region of the rotated
     * frame into a bitmap of the same size, saves it under a millisecond-timestamp name and sends
     * the path to recognition.
     */
    fun saveCapturedFrame(mat: Mat) {
        cameraview.run {
            disableView() // 暂时停止连续预览
        }
        frameInfo!!.let {
            //  把图片保存到本地
            val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            // 截取区域
            val region = Mat(mat, frameInfo)
            // 转成bitmap
            Utils.matToBitmap(region, bitmap)
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            // 保存起来
            imagePath = BitmapUtils.saveBitmap(bitmap, fileName)

            p.recognizeReceipt(imagePath)
        }
    }

    /**
     * Crops the frame and scales a copy to 300×390 as model input. The model's comma-separated
     * output must have exactly 9 values, otherwise nothing happens. Value 0 is compared with score
     * thresholds, and values 1–8 are read as four x,y corner points in fractions of the crop (odd
     * indices scaled by width, even by height). If every check passes, the full-size crop, not the
     * scaled copy, is saved and sent to recognition; otherwise a hint is shown and the method
     * returns.
     */
    private fun detectReceipt(srcRgbaMat: Mat) {
        // 这里需要裁剪好图片，然后在去做TensorFlow的工作
        frameInfo!!.let {
            val bitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
            // 转成bitmap
            Utils.matToBitmap(Mat(srcRgbaMat, frameInfo), bitmap)
            // 统一缩放
            val scaleBitmap = Bitmap.createScaledBitmap(bitmap, 300, 390, true)
            // 转成tensor的输入参数
            val tensorInputData = BitmapUtils.bitmapToBase64(scaleBitmap)
            // 运行tensorflow
            val runSession = tensorflowUtils.runSession(tensorInputData, 8)
            Logger.debug("发票模型结果", runSession)
            val outDataList = runSession.split(",")
            if (outDataList.size != 9) {
                return
            }
            // 开始解析数据,判断一些基本特征，比如发票占比多少作为参考值得过滤条件
            // 开始计算宽高情况
            var rateWidth = outDataList[3].toFloat() - outDataList[1].toFloat()
            var rateHeight = outDataList[6].toFloat() - outDataList[2].toFloat()
            // Compares the extents in pixels: on a 600×800 crop, fractions 0.8 and 0.5 give 480 >
            // 400, so the invoice counts as horizontal.
            val isHorizontal = rateWidth * bitmap.width > rateHeight * bitmap.height

            // 计算发票区域面积(两个三角形之和)
            var area = 0f
            // The quadrilateral's pixel area is taken as triangle (p1,p2,p3) plus triangle
            // (p2,p3,p4).
            area += TriangleUtils.triangleArea(
                outDataList[1].toFloat() * bitmap.width,
                outDataList[2].toFloat() * bitmap.height,
                outDataList[3].toFloat() * bitmap.width,
                outDataList[4].toFloat() * bitmap.height,
                outDataList[5].toFloat() * bitmap.width,
                outDataList[6].toFloat() * bitmap.height
            )
            area += TriangleUtils.triangleArea(
                outDataList[3].toFloat() * bitmap.width,
                outDataList[4].toFloat() * bitmap.height,
                outDataList[5].toFloat() * bitmap.width,
                outDataList[6].toFloat() * bitmap.height,
                outDataList[7].toFloat() * bitmap.width,
                outDataList[8].toFloat() * bitmap.height
            )
            // A score below 0.9 means no invoice, and a score from 0.9 up to 0.95 asks to keep it
            // whole. In the horizontal branch, a width fraction above 0.833 (1/1.2) or a height
            // fraction above 0.667 (1/1.5) asks to move back. An area below 0.3/1.8 of the crop
            // asks to move closer, e.g. under 80000 px on a 600×800 crop. The vertical branch
            // swaps the width and height limits and uses 0.6/1.8 of the crop, i.e. 160000 px on
            // that crop.
            if (isHorizontal) {
                if (outDataList[0].toFloat() < 0.9) {
                    cameraview.setMsg("未发现发票")
                    return
                }

                if (outDataList[0].toFloat() < 0.95) {
                    cameraview.setMsg("请保持发票完整")
                    return
                }

                //过远判断,边缘最小值跟图片实际大小做比较
                if (rateWidth * bitmap.width * 1.2 > bitmap.width) {
                    cameraview.setMsg("请远离一些")
                    return
                }
                if (rateHeight * bitmap.height * 1.5 > bitmap.height) {
                    cameraview.setMsg("请远离一些")
                    return
                }
                if ((area.toDouble() * 1.2) * 1.5 < bitmap.width * bitmap.height * 0.3) {
                    cameraview.setMsg("请靠近一些")
                    return
                }

                cameraview.setMsg("完成")
            } else {
                if (outDataList[0].toFloat() < 0.9) {
                    cameraview.setMsgHorizontal("未发现发票")
                    return
                }

                if (outDataList[0].toFloat() < 0.95) {
                    cameraview.setMsgHorizontal("请保持发票完整")
                    return
                }

                //过远判断,边缘最小值跟图片实际大小做比较
                if (rateWidth * bitmap.width * 1.5 > bitmap.width) {
                    cameraview.setMsgHorizontal("请远离一些")
                    return
                }
                if (rateHeight * bitmap.height * 1.2 > bitmap.height) {
                    cameraview.setMsgHorizontal("请远离一些")
                    return
                }
                if ((area.toDouble() * 1.2) * 1.5 < bitmap.width * bitmap.height * 0.6) {
                    cameraview.setMsgHorizontal("请靠近一些")
                    return
                }

                cameraview.setMsgHorizontal("完成")
            }

            // 开始保存文件
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            // 保存起来
            imagePath = BitmapUtils.saveBitmap(bitmap, fileName)
            // Reached only after all checks pass. Preview stops here, on the pool thread, before
            // recognition is requested.
            cameraview.disableView() // 暂时停止连续预览
            p.recognizeReceipt(imagePath)

        }
    }

    /**
     * Stops the preview and releases the camera before closing the TensorFlow session.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (cameraview != null) {
            cameraview.disableView()
            cameraview.releaseCamera()
        }

        //关闭session
        tensorflowUtils.closeSession()
    }

    /**
     * Keeps the whole response as resultJson and reads the first entry of result. The check code
     * is cut to its last 6 characters, so a 20-character code keeps characters 15–20. Type 10100
     * maps to 01, 10101 to 04, 10102 to 10, 10103 to 11, and 10104 and 10105 both to 03; 10105
     * takes its amount from total and the others from pretax_amount. Any other type sends an empty
     * type and amount. The date loses its 年, 月 and 日 characters, so X年Y月Z日 becomes XYZ.
     */
    fun parseInvoiceJson(json: String) {
        val jsonObject = JSONObject(json)
        resultJson = jsonObject


        //    发票代码（code），发票号码 （number）,开票金额（amount），开票日期（date）和校验码（check_code）
        var jsonArray = jsonObject.optJSONArray("result")
        val receiptObject = jsonArray.get(0) as JSONObject
        // 发票信息都存储在result 数组0处
        var type = receiptObject.optString("type")
        var receiptNumber = ""
        var receiptCode = ""
        var receiptMoney = ""
        var code = ""
        receiptNumber = receiptObject.optJSONObject("details").optString("number")
        receiptCode = receiptObject.optJSONObject("details").optString("code")
        code = receiptObject.optJSONObject("details").optString("check_code")
        if (code.length > 6) {
            code = code.substring(code.length - 6, code.length)
        }
        when (type) {
            "10100" -> {
                receiptMoney = receiptObject.optJSONObject("details").optString("pretax_amount")
                type = "01"

            }
            "10101" -> {
                receiptMoney = receiptObject.optJSONObject("details").optString("pretax_amount")
                type = "04"
            }
            "10102" -> {
                receiptMoney = receiptObject.optJSONObject("details").optString("pretax_amount")
                type = "10"
            }
            "10103" -> {
                receiptMoney = receiptObject.optJSONObject("details").optString("pretax_amount")
                type = "11"
            }
            "10104" -> {
                receiptMoney = receiptObject.optJSONObject("details").optString("pretax_amount")
                type = "03"
            }
            "10105" -> {
                receiptMoney = receiptObject.optJSONObject("details").optString("total")
                type = "03"

            }
            else -> {
                receiptMoney = ""
                type = ""
            }
        }
        var receiptDetail = receiptObject.optJSONObject("details").optString("date")

        if (receiptDetail.length > 0) {
            receiptDetail = receiptDetail.replace("年", "")
                .replace("月", "")
                .replace("日", "")

        }
        // 拿到信息 发票代码（code），发票号码 （number）,开票金额（amount），开票日期（date）和校验码（check_code）
        p.checkReceipt(type, receiptNumber, receiptCode, code, receiptMoney, receiptDetail)
    }

    /**
     * 加载发票模型
     */
    fun loadModel(modelPath: String?) {
        // A result of 0 or 1 enables frame detection. Any other value shows a toast and closes the
        // screen.
        val res = tensorflowUtils.openSession(modelPath)
        Logger.debug("发票模型初始化", "结果$res")
        if (res == 1 || res == 0) {
            modelLoaded = true
        } else {
            ToastUtils.showToast(
                "模型初始化失败,请重试"
            )
            finish()
        }
    }

    /**
     * initDebug tries to load OpenCV from the app itself. If that fails, the async loader is
     * started with the version string; either way permissionCallback receives the status.
     */
    fun initSdk() {
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.11", applicationContext, permissionCallback)
        } else {
            // Already loaded: the permission step runs directly.
            permissionCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    /**
     * On SUCCESS it asks for the camera permission: granting enables the camera view and denying
     * closes the screen. super.onManagerConnected runs for every status.
     */
    private val permissionCallback: BaseLoaderCallback? =
        object : BaseLoaderCallback(this) {
            override fun onManagerConnected(status: Int) {
                if (status == LoaderCallbackInterface.SUCCESS) requestPermissionsBase(object :
                    PermissionHelper.PermissionCallback {
                    override fun onGranted() {
                        cameraview.run {
                            isFocusable = true
                        }
                        cameraview.run {
                            setCameraPermissionGranted()
                        }
                        cameraview.run {
                            enableView()
                        }
                    }

                    override fun onDenied(state: Int) {
                        finish()
                    }

                }, Manifest.permission.CAMERA)
                super.onManagerConnected(status)
            }
        }

    /**
     * 切换灯的状态
     */
    fun toggleFlash() {
        // 闪光灯关闭时打开，否则关闭
        if (cameraview.mCamera != null) {
            // The current flash mode is read from the live camera parameters: if it is off, the
            // flash is turned on with the highlighted icon; otherwise it is turned off. Without a
            // camera, the flash is set off and the UI shows the off state.
            val camera = cameraview.mCamera
            val parameters = camera.parameters
            if (parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                cameraview.setFlash(true)
                iv_flash.setImageResource(R.mipmap.mirorix_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
            } else {
                cameraview.setFlash(false)
                iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
            }


        } else {
            cameraview.setFlash(false)
            iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the flash icon and text go back to their off look; setFlash is not called here.
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }

    /**
     * 监听教程定时器
     * 计时结束后显示拍照按钮
     */
    inner class CaptureTimerCallback : Function2<Long, Boolean, Unit> {
        /**
         * Called by the tutorial timer; t is passed along but only over decides whether the
         * capture button appears.
         */
        override fun invoke(t: Long, over: Boolean) {
            showCaptureLayout(t, over)
        }

        fun showCaptureLayout(t: Long, over: Boolean) {
            if (over) {
                ll_capt.visibility = View.VISIBLE
            }

        }

    }

    /**
     * 服务器校验失败,回传结果并退出页面
     */
    fun reportServerError(errorMsg: String) {
        // Writes a fixed server-failure state instead of a check result, then returns the JSON and
        // closes the screen like reportResult.
        resultJson.put("chaeck_receipt_state", "校验失败,服务器异常")
        resultJson.put("imgPath", imagePath)
        GarvoRixMax.receiptLinstener?.run {
            onSuccess(resultJson.toString())
        }
        finish()

    }

}
