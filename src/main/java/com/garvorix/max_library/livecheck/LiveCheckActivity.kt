/*
 * Runs a camera liveness check. OpenCV delivers preview frames to cameraListener. After a
 * countdown, it hands an upright copy of a frame to detectLiveness on a background pool. That task
 * runs a face-detection model on a fixed crop, guides the user's distance through roundView, then
 * swaps to a keypoint model and counts mouth openings and closings. When enough are counted, it
 * stops the camera and gives a copy of the crop to the presenter, whose outcomes return through
 * handleLivenessResult, onIdVerifySuccess, onVerifyError or onDeductionError. The volatile flags
 * livenessPending and faceStable let a new task start only after the previous one's finally block,
 * and a 120 second timer offers a retry.
 */
package com.garvorix.max_library.livecheck

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import b.b.a.q.LiveCheckPresenter
import app.image.BitmapUtils
import sdk.base.core.util.DialogUtils
import app.util.Logger
import app.util.AppExecutors
import b.b.a.v.UploadHelper
import app.ui.dialog.MsgDialog
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.common.SuccessActivity
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Rect
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_live_check.*
import org.json.JSONObject
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import java.io.File

class LiveCheckActivity : BaseActivity<LiveCheckPresenter>() {

    /**
     * Invoked directly by requestCameraPermissions when OpenCV loads synchronously, or later by
     * the loader after initAsync. Only on SUCCESS does it enable the camera view, which is what
     * starts frames flowing to cameraListener. Every status, failures included, is still passed to
     * the superclass.
     */
    private val openCvCallback: BaseLoaderCallback = object : BaseLoaderCallback(this@LiveCheckActivity) {
        override fun onManagerConnected(status: Int) {   //"加载opencv"
            if (status == LoaderCallbackInterface.SUCCESS) {
                // 设置可获焦
                cameraview.setFocusable(true)
                cameraview.setCameraPermissionGranted()
                cameraview.enableView()

            }
            super.onManagerConnected(status)
        }
    }
    override fun createPresenter() = LiveCheckPresenter()

    /**
     * Stops the camera and cancels both timers so that neither the timeout dialog nor a countdown
     * tick runs against a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (cameraview != null) {
            cameraview.disableView()
            cameraview.releaseCamera()
        }

        timeoutTimer?.cancel()
        timeoutTimer = null
        countdownTimer?.cancel()
        countdownTimer = null
    }

    override fun getLayoutId() = R.layout.activity_live_check

    /**
     * Counts frames seen since the last dispatch to detectLiveness. onCameraFrame sends work only
     * once this reaches 4 and then zeroes it, and a retry zeroes it too.
     */
    var frameCount = 0
    private var captureRequested = false
    private var timeoutTimer: CountDownTimer? = null
    private var countdownTimer: CountDownTimer? = null





    /**
     * The first lambda runs when the listed permissions are granted; the second, which closes the
     * screen, runs when they are not. OpenCVLoader.initDebug loads the library packaged with the
     * app synchronously, and on success the callback is invoked by hand. Otherwise initAsync
     * reports to openCvCallback later.
     */
    private fun requestCameraPermissions() {
        requestPermissionsBase({
            if (OpenCVLoader.initDebug()) {
                Logger.debug(logTag,"再次启动opencv")
                openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
            } else {
                Logger.debug(logTag,"初始化opencv")
                OpenCVLoader.initAsync("3.4.11", applicationContext, openCvCallback)
            }
            // Resets frame gating and the mouth counts (a retry starts the check afresh) and shows
            // the countdown again, because detection waits until tv_countdown is hidden.
            frameCount = 0
            openCount = 0
            closeCount = 0
            startCountdown()

        }, { finish() }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Starts false and only enableDetection sets it. Until then onCameraFrame never dispatches,
     * whatever the countdown or frame count.
     */
    private var detectionEnabled = false

    fun enableDetection() {
        detectionEnabled = true
    }

    /**
     * startDonwTime receives the duration and a callback taking (remaining, finished); only the
     * finished call matters here. Retrying calls requestCameraPermissions, which re-enables the
     * camera through openCvCallback and restarts the countdown. It then restarts this timer and
     * the presenter's prepare.
     */
    private fun startTimeoutTimer() {
        // Gives the user 120 seconds; a retry restarts permissions, this timer (the earlier one is
        // cancelled) and the presenter setup.
        timeoutTimer?.cancel()
        timeoutTimer = startDonwTime(120f) { _, isFinish ->
            if (isFinish && !isFinishing) {
                cameraview?.disableView()
                MsgDialog.Builder(this).apply {
                    setMessage("正对手机更容易成功")
                    setYes("重试") {
                        requestCameraPermissions()
                        startTimeoutTimer()
                        p.prepare("live_detection_sdk")
                    }
                    setCancel { finish() }
                    show()
                }
            }
        }
    }


    /**
     * Shows tv_countdown and tv_aplea for 3.5 seconds, and each tick writes the whole seconds left
     * (2999 ms shows 2). The finish call hides both views, which is the last condition
     * onCameraFrame waits on.
     */
    private fun startCountdown() {
        tv_countdown.visibility = View.VISIBLE
        tv_aplea.visibility = View.VISIBLE
        countdownTimer = startDonwTime(3.5f) { ms, finish ->
            if (finish) {
                tv_countdown.visibility = View.GONE
                tv_aplea.visibility = View.GONE
                countdownTimer?.cancel()
            } else {
                tv_countdown.text = (ms / 1000).toString()
            }
        }
    }





    /**
     * Counts uploads by uploadFaceImage, which proceeds only while this is 0. It is read and
     * changed from the detection thread.
     */
    @Volatile var attemptCount: Int = 0


    /**
     * One model wrapper is shared by every detection run. Each run opens the face model, may swap
     * to the keypoint model, and closes whatever is open in finally, so runs must not overlap.
     */
    private val tensorflow = TensorflowUtils()


    /**
     * Listener called on the camera's frame thread; only onCameraFrame does any work.
     */
    private val cameraListener = object : CameraBridgeViewBase.CvCameraViewListener2 {
        /**
         * The frame returned for display last time; the view has drawn it by the next frame.
         */
        var shownFrame: Mat? = null

        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            // Returns an empty Mat when no frame arrives, so the view still gets a Mat back.
            if (inputFrame == null) return Mat()
            val frame = inputFrame.rgba() ?: return Mat()

            val mirroredFrame = Mat()
            // onCameraFrame returns mirroredFrame for display. It is filled only in portrait.
            resources.configuration.orientation.takeIf { it == Configuration.ORIENTATION_PORTRAIT }?.let {
                Core.flip(frame, mirroredFrame, 1)
            }


            frameCount++
            if (frameCount >= 4 && detectionEnabled && !livenessPending && !faceStable && tv_countdown.visibility == View.GONE) {
                livenessPending = true
                captureRequested = false
                    // Rotating a W×H frame 90° counter-clockwise and mirroring it gives an H×W
                    // image (640×480 becomes 480×640). This is the src that faceRect is cut from.
                    val upright = Mat()
                    Core.rotate(frame, upright, Core.ROTATE_90_COUNTERCLOCKWISE)
                    Core.flip(upright, upright, 1)

                    // 在异步任务中处理帧
                    AppExecutors.getInstance().fixedPool.execute {
                        detectLiveness(upright)
                        upright.release()
                    }
                    frameCount = 0

            }
            // The task only uses upright and releases it itself, so frame can be released right
            // after queuing.
            frame.release()
            shownFrame?.release()
            shownFrame = mirroredFrame
            return mirroredFrame
        }
    }


    // 活体检测
    @Volatile var livenessPending = false
    /**
     * Set true once the face fits the size band, marking the keypoint stage. Together with
     * livenessPending it blocks dispatch, and finally clears both.
     */
    @Volatile var faceStable = false

    private val logTag = "LiveCheckActivity=="

    /**
     * The run's bitmaps and crop Mat live in fields so that finally can recycle whichever ones the
     * run got far enough to create, then null them for the next run.
     */
    private var frameBitmap: Bitmap? = null
    private var frameMat: Mat? = null
    private var scaledBitmap: Bitmap? = null
    private var mouthBitmap: Bitmap? = null
    private var mouthScaledBitmap: Bitmap? = null
    private var openCount = 0
    private var closeCount = 0
    // 定义一个人脸区域
    private var faceRect: Rect? = null




    /**
     * Uploads the current crop (frameBitmap, not src) at most once while attemptCount is 0. On
     * failure, attemptCount-- yields the old value, such as 1, which is not below 0, so the field
     * keeps the decremented 0 and a later frame may upload again.
     */
    private fun uploadFaceImage(src: Mat) {
        if (attemptCount >= 1) return
        attemptCount++


        val goodFace = BitmapUtils.saveBitmap(frameBitmap,  "face_bad.jpg")
        UploadHelper.upload(File(goodFace), "living") { success ->
            if (!success) {
                attemptCount = if (attemptCount-- < 0) 0 else attemptCount
            }
        }

    }


    /**
     * Handles one frame on the pool thread. It opens the face model, crops faceRect, scales the
     * crop to 256×256, encodes it as base64, runs the model and parses five comma-separated
     * floats. Only a confident face inside the size band moves on to the keypoint model and mouth
     * count. Every return, and any exception, passes through finally.
     */
    private fun detectLiveness(src: Mat) {


        val startTime = System.currentTimeMillis()

        try {
            // 1. 打开人脸检测模型
            val modelPath = "${externalCacheDir?.absolutePath}${File.separator}face_detect.pb"
            Logger.debug(logTag,"初始化人脸检测模型地址: $modelPath")
            val openResult = tensorflow.openSession(modelPath)
            Logger.debug(logTag,"初始化人脸检测模型结果: $openResult ")

            //定义一个人脸区域
                if (faceRect == null) {
                    // The crop region is computed once, from the first frame and the layout of
                    // cameraview and roundView, then reused for all later frames and retries.
                    faceRect = BitmapUtils.getCropRegion(cameraview, roundView, src)
                }

                // 2. 裁剪人脸区域
                var width = faceRect!!.width
                var height = faceRect!!.height
                frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Mat(src, faceRect) is a view sharing src's pixels, not a copy.
                frameMat = Mat(src, faceRect)
                Utils.matToBitmap(frameMat, frameBitmap)

                // 3. 缩放到256x256
                scaledBitmap = Bitmap.createScaledBitmap(frameBitmap!!, 256, 256, true)
                var base64Image: String = BitmapUtils.bitmapToBase64(scaledBitmap!!)

                // 4. 运行人脸检测模型
                val modelResult = tensorflow.runSession(base64Image, 5)

                // 5. 解析返回数据（格式：prob,x,y,w,h）
                val data = modelResult.split(",")
                Logger.debug(logTag,"接收到的数据为: $modelResult")

                // A malformed reply just ends this run. finally closes the session and clears the
                // flags, so a later frame tries again.
                if (data.size != 5) {
                    Logger.debug(logTag,"返回数据格式不正确")
                    return
                }

                // 6. 转换为浮点数组
                val values = FloatArray(data.size)
                for (i in data.indices) {
                    // A field that is not a number throws here; finally still runs before the
                    // exception leaves the pool task.
                    values[i] = data[i].toFloat()
                }
                val prob = values[0] // 信心概率
                val xRatio = values[1]
                val yRatio = values[2]
                val widthRatio = values[3]
                val heightRatio = values[4]

                // 7. 人脸检测判断
                if (prob < 0.95) {
                    Logger.debug(logTag,"未发现人脸")
                    roundView.msg = "未检测到人脸"

                    // 将图片上传
                    if (prob < 0.85 && prob > 0.75) {
                        uploadFaceImage(src)
                    }

                    return
                }
                // 8. 定义图片检测区域
                    // 8.1 人脸宽高占比均小于50%，提示靠近一点
                if ((widthRatio < 0.5) && (heightRatio < 0.5)) {
                    Logger.debug(logTag,"脸部占比不够")
                    roundView.msg = "请靠近一点"

                } else if ((widthRatio > 0.7) || (heightRatio > 0.7)) {
                    Logger.debug(logTag,"太靠前了")
                    roundView.msg = "请远离一点"
                }else {
                    // faceStable is set before livenessPending is cleared, so there is no moment
                    // with both false when onCameraFrame could start a second task on the shared
                    // session.
                    this.faceStable = true

                    // 9. 人脸关键点检测
                    this.livenessPending = false
                    // The face session is closed before the keypoint model opens because both go
                    // through the same wrapper. An openSession result other than 0 ends the run.
                    val closeResult = tensorflow.closeSession()
                    roundView.msg = "请缓慢张嘴"
                    val smodelPath = "${externalCacheDir?.absolutePath}${File.separator}face_keypoint.pb"
                    val result = tensorflow.openSession(smodelPath)
                    Logger.debug(logTag,"初始化脸部关键点模型地址: $smodelPath  结果为:$result  上个模型的关闭情况$closeResult")
                    if (result != 0) {
                        Logger.debug(logTag,"脸部关键点模型初始化失败: $result")
                        faceStable = false
                        return
                    }

                    // Ratios become pixels in the crop's coordinates. For a 400×400 faceRect, x
                    // 0.2 and width 0.6 give x 80 and width 240, so the right edge is 320, which
                    // fits.
                    val face_x = xRatio * faceRect!!.width
                    val face_y = yRatio * faceRect!!.height
                    val faceWidth = widthRatio * faceRect!!.width
                    val faceHeight = heightRatio * faceRect!!.height
                    // A box past the crop's right or bottom edge would make Mat(frameMat,
                    // cutfaceRect) fail, so the frame is dropped here instead.
                    if((face_x + faceWidth)>frameMat!!.cols()){
                        Logger.debug(logTag,"截取区域超出原图区域,认为这帧不合格") //超出范围返回
                        return
                    }
                    if((face_y + faceHeight)>frameMat!!.rows()){
                        Logger.debug(logTag,"截取区域超出原图区域,认为这帧不合格")
                        return
                    }
                    // toInt truncates toward zero, so the box never grows beyond the float bounds
                    // just checked.
                    val cutfaceRect = Rect(
                        face_x.toInt(),
                        face_y.toInt(),
                        faceWidth.toInt(),
                        faceHeight.toInt()
                    )

                    mouthBitmap = Bitmap.createBitmap(cutfaceRect.width, cutfaceRect.height, Bitmap.Config.ARGB_8888)
                    val cutFaceMat = Mat(frameMat, cutfaceRect)
                    Utils.matToBitmap(cutFaceMat, mouthBitmap) // 把Mat类型数据转换成bitmap类型数据
                    mouthScaledBitmap = Bitmap.createScaledBitmap(mouthBitmap!!, 128, 128, true) // 进行缩放，使图片大小变换成模型所需要的大小

                    val imageKeyResult = tensorflow.runSession(
                        BitmapUtils.bitmapToBase64(mouthScaledBitmap!!), 6
                    ) // 将图进行模型分析，并返回字符串坐标数据

                    Logger.debug(logTag,"脸部关键点结果: $imageKeyResult")

                    val imageKeyResultData = imageKeyResult.split(",")// 对结构数据转换为数组
                    if (imageKeyResultData.size != 24) { // 关键点（x， y）数据长度应为24，否则记录日志并返回
                        Logger.debug(logTag,"脸部关键点结果不符合: $imageKeyResult")
                        return
                    }

                    val imageKeyResultFloat = FloatArray(imageKeyResultData.size)
                    for (i in imageKeyResultData.indices) { //数组数据转换成浮点数据
                        imageKeyResultFloat[i] = imageKeyResultData[i].toFloat()
                    }
                    //计算张口幅度
                    val openRange = (imageKeyResultFloat[19] - imageKeyResultFloat[23]) / (imageKeyResultFloat[20] - imageKeyResultFloat[16]) // 计算张口幅度
                    if (openRange > 0.52) { // 将张开次数与闭嘴次数，赋值，进入下一次循环
                        openCount++
                    }
                    if (openRange < 0.45) {
                        closeCount++
                    }

                    // 12. 判断张口次数
                    Logger.debug(logTag,"嘴巴张开幅度为: $openRange  张开次数为: $openCount  闭嘴次数为:$closeCount")
                    // openCount and closeCount are not reset in finally, so they add up across
                    // detection runs (until a retry). For example, ratios 0.6, 0.4, 0.6 over three runs pass.
                    if (openCount >= 2 && closeCount >= 1) { // 张开至少两次且闭嘴至少一次时，将此时的图像数据带入人脸识别
                        // Stopping the view ends frame delivery before the result goes out. The
                        // bitmap is copied because finally recycles frameBitmap as soon as this
                        // run returns.
                        cameraview.disableView()
                        onLivenessPassed(frameBitmap!!.copy(Bitmap.Config.ARGB_8888, true))
                    }
                    val endTime = System.currentTimeMillis()
                    val durationMs = endTime - startTime
                    val durationSec = durationMs / 1000
                    Logger.info(logTag,"本次运行耗时: $durationSec 秒 $durationMs 毫秒")
                }



        } finally {

            // Runs on every exit. Closing the session here also covers the keypoint model on the
            // pass path, and clearing both flags lets onCameraFrame dispatch again. The mouth
            // counts are left as they are.
            mouthScaledBitmap?.recycle()
            mouthScaledBitmap = null
            mouthBitmap?.recycle()
            mouthBitmap = null
            scaledBitmap?.recycle()
            scaledBitmap = null
            frameBitmap?.recycle()
            frameBitmap = null
            frameMat?.release()
            frameMat = null
            tensorflow.closeSession()
            Logger.debug(logTag,"页面finally代码块")
            livenessPending = false
            faceStable = false
            Logger.debug(logTag,"资源释放完毕")
        }
    }

/**
 * Holds the path of the image saved after a successful liveness-only check.
 */
var savedImagePath: String  = ""
/**
 * Runs on the detection thread, inside the run that passed.
 */
private fun onLivenessPassed(image: Bitmap) {
    Logger.log(logTag, "活体检测通过！", 'w')
    cameraview.disableView()

    // A blank name means a liveness check only. Otherwise identity is verified; a missing idno
    // extra goes as an empty number, which the server refuses (the error dialog shows).
    if (userName.isNullOrBlank()) {
        showLoading()
        p?.checkLiveness(image)
    } else {
        p?.verifyIdentity(image, idNo.orEmpty(), userName!!)
    }
}

    /**
     * The two extras choose the mode that onLivenessPassed uses later. The timeout starts before
     * the permission request, so its 120 seconds include time spent on the permission prompt.
     */
    override fun initData(savedInstanceState: Bundle?) {
        intent.getStringExtra("name").also { userName = it }
        intent.getStringExtra("idno").also { idNo = it }

        // 添加关闭按钮点击事件
        text_close.setOnClickListener { finish() }

        //启动相机权限及初始化模型
        startTimeoutTimer()
        requestCameraPermissions()

        btn_capat.setOnClickListener {
            captureRequested = true
        }


        p.prepare("live_detection_sdk")

        cameraview.setCvCameraViewListener(cameraListener)
    }

    var userName: String? = ""
    var idNo: String? = ""


    /**
     * json is parsed as DeductionResDataBean. On success the image is saved, its path and a
     * success flag go to SuccessActivity as a JSON string, and the screen closes. On failure a
     * dialog with cancellation turned off shows the returned message. Its retry restarts
     * permissions (camera, counts, countdown) and the timer but, unlike the timeout retry, does
     * not call prepare.
     */
    public  fun handleLivenessResult(image: Bitmap, json: String) {
        stopLoading()
        val result1 = Gson().fromJson(json, DeductionResDataBean::class.java)
        if (result1.success) {
            savedImagePath = BitmapUtils.saveBitmap(image, "facr_" + System.currentTimeMillis() + ".jpg")
            var resultObj = JSONObject()
            resultObj.put("image", savedImagePath)
            resultObj.put("success", true)
            SuccessActivity.start(0,"活体检测","检测成功","恭喜你,完成了活体检测",resultObj.toString())
            finish()
        } else {
            MsgDialog.Builder(this).apply {
                setCancelable(false)
                setMessage(result1.message)
                setYes("重试") {
                    requestCameraPermissions()
                    startTimeoutTimer()
                }
                setCancel { finish() }
                show()
            }
        }


    }
    /**
     * Every dialog button closes the screen; confirming also starts the ID verification flow
     * through GarvoRixMax.
     */
    fun onVerifyError(errorCode: Int, message: String) {
        DialogUtils.showDialog(context, "身份认证失败", message, object : DialogUtils.DialogCallback {
            override fun onCancel() {
                finish()
            }

            override fun onRetry() {
                finish()
            }

            override fun onConfirm() {
                finish()
                GarvoRixMax.startIdVerify()
            }
        })

    }

    /**
     * Builds the same result shape as a passed liveness check, plus the name and ID number read
     * from the intent.
     */
    fun onIdVerifySuccess(image: Bitmap) {
        var resultObj = JSONObject()
        resultObj.put("image", BitmapUtils.saveBitmap(image, "facr_" + System.currentTimeMillis() + ".jpg"))
        resultObj.put("success", true)
        resultObj.put("name",userName)
        resultObj.put("idNo",idNo)
        SuccessActivity.start(0,"身份认证","认证成功","恭喜你,完成了身份认证",resultObj.toString())
        finish()
    }


    /**
     * Shows a fixed failure message in a dialog with cancellation turned off. Its retry restarts
     * the camera and the timer just as a failed liveness result does.
     */
    fun onDeductionError(error: String) {
        MsgDialog.Builder(this).apply {
            setCancelable(false)
            setMessage("扣费失败")
            setYes("重试") {
                requestCameraPermissions()
                startTimeoutTimer()
            }
            setCancel { finish() }
            show()
        }

    }

}
