/*
 * Runs a camera screen that finds a receipt in live preview frames, saves a cropped image of it
 * and gathers recognition results for the caller. onCameraFrame runs on the camera thread and
 * rotates each frame to portrait. It then either hands the frame to a pool thread for a manual
 * capture, or, when the model is ready and canSend is true, posts it to a dedicated looper thread
 * where detectAndCrop checks it. A crop that passes is saved, and showCaptureDialog lets the user
 * keep it, retake it or finish. submitCurrentPhoto sends the path to the presenter and onSuccess
 * records each answer. requestCount, successCount, validCount and isOver together decide when
 * returnResultIfDone sends the JSON list to the listener and closes the screen.
 */
package com.garvorix.max_library.receipt_bx

import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import b.b.a.t.ReceiptSacnBXPresenter
import app.image.BitmapUtils
import app.image.TriangleUtils
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors
import app.ui.dialog.MsgDialog

import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax

import app.util.ToastUtils

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Rect

import com.google.gson.Gson
import com.mirorix.bean.ReceiptBXResultBean

import java.io.File

import kotlinx.android.synthetic.main.activity_receipt_sacn.*

import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

class ReceiptSacnBXActivity : BaseActivity<ReceiptSacnBXPresenter>(), SensorEventListener {

    val tag = "ReceiptSacnActivity"                                      //Tag标记

    /**
     * Set on the UI thread by the capture button and cleared by the camera thread on the next
     * frame, so it is volatile for cross-thread visibility.
     */
    @Volatile
    var capturePending = false                               // 标记用户是否点了拍摄
    /**
     * Incremented on every camera frame and reset to zero only when a frame is posted to the model
     * thread.
     */
    var droppedFrames: Int = 0                               //丢失帧数
    /**
     * Computed once from the first frame and reused for every later crop; detectAndCrop and
     * saveCroppedMat both read it with !!.
     */
    var cropRect: Rect?= null                                //发票抠图的范围区域
    /**
     * Read from the maxNumber extra, which defaults to 0; with that value submitCurrentPhoto shows
     * the limit dialog on the first submission.
     */
    private var maxNumber = 0                                //限制的识别数量

    /**
     * Incremented in onSuccess for every answer, whatever its code, and compared with requestCount
     * and imagePaths.size to decide completion.
     */
    @Volatile
    private var successCount: Int = 0                     //成功数量
    /**
     * Raised when the capture dialog opens and lowered on retake, so it numbers the photo shown in
     * the dialog.
     */
    var photoCount: Int = 0                                  //当前第几张照片
    private var requestCount: Int = 0                        //请求网络次数
    /**
     * Only answers with code 200 raise it; submitCurrentPhoto compares it with maxNumber before
     * each request.
     */
    private var validCount: Int = 0                          //后台校验识别通过的数量
    /**
     * Set only by initInvoiceModel when openSession returns 0 or 1; until then every frame is
     * released without analysis.
     */
    private var modelReady: Boolean = false                  // 标记模型是否初始化完成
    /**
     * Set by the finish button or by the limit dialog; returnResultIfDone does nothing while it is
     * false.
     */
    @Volatile
    private var isOver: Boolean = false                      //是否点击的全部完成按钮

    private var sensorManager: SensorManager? = null         //系统传感器管理者
    /**
     * Assigned on the model thread after that thread starts, so it can still be null for the first
     * frames.
     */
    var modelHandler: Handler? = null                        // 单工作线程 Handler
    /**
     * Last angle applied to the overlay views in degrees, one of 0, 90, -90 or 180; the next
     * rotation animation starts from it.
     */
    private var rotation: Int = 0                            //屏幕旋转的角度

    /**
     * Wall-clock milliseconds of the last handled sensor event, used to drop events less than a
     * second apart.
     */
    private var lastSensorTime: Long = 0                    //上次屏幕监听时间

    val tensorflowUtils = TensorflowUtils()                  //tensorflow 直接执行器

    /**
     * One-frame gate: the camera thread clears it when it posts a frame, and the model thread sets
     * it again after detectAndCrop returns, so frames are not queued faster than they are
     * analysed.
     */
    @Volatile
    var canSend: Boolean = true                             //是否可再次发送数据

    /**token/设备id/报销单id参数**/
    var token: String? = ""
    /**
     * Read from the intent; unlike token and deviceId, it may stay null without closing the
     * screen.
     */
    var reimbursementId: String? = ""
    var deviceId: String? = ""
    /**
     * Overwritten by each saved crop; the capture dialog's buttons act on whichever path it holds
     * when they are pressed.
     */
    var currentImagePath: String = ""                       //当前插入列表的扫描成功图片路径
    /**
     * The order of this list sets the order of the results that returnResultIfDone returns.
     */
    val imagePaths = ArrayList<String>()                    //存储扫描成功的发票路径列表
    override fun createPresenter(): ReceiptSacnBXPresenter {
        return ReceiptSacnBXPresenter()
    }

    /**
     * OpenCV库加载监听
     */
    private val initCallback = object : BaseLoaderCallback(this) {
        // Reached either directly from initModel or later from the async loader. Only a successful
        // load asks for camera permission; granting it starts the camera view, and denying it
        // closes the screen.
        override fun onManagerConnected(initResult: Int) {
            if (initResult == LoaderCallbackInterface.SUCCESS) { //初始化成功
                requestPermissionsBase(object : PermissionHelper.PermissionCallback {
                    override fun onDenied(state: Int) {
                        finish()
                    }

                    override fun onGranted() {
                        cameraview.isFocusable = true
                        cameraview.setCameraPermissionGranted()
                        cameraview.enableView()
                    }
                }, "android.permission.CAMERA")
            }

            super.onManagerConnected(initResult)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Logger.debug("精度发生变化", "参数值为:" + accuracy+" "+sensor)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_receipt_sacn
    }

    override fun initView(savedInstanceState: Bundle?) {
        //设置相机接口监听
        cameraview.setCvCameraViewListener(object : CameraBridgeViewBase.CvCameraViewListener2 {
            override fun onCameraViewStopped() {
            }


            override fun onCameraViewStarted(width: Int, height: Int) {
            }

            // Runs on the camera thread for each preview frame. The returned Mat is the unrotated
            // RGBA frame that the view draws; the rotated copy is used only for cropping and
            // detection.
            override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
                droppedFrames++
                if(inputFrame!=null){
                    var retMat = inputFrame.rgba()
                    if(retMat!=null){

                        //调整原始相机帧方向为竖屏方向
                        val rotated = Mat()
                        // In portrait the frame is turned 90 degrees clockwise, so its layout
                        // matches the on-screen scan frame that cropRect is taken from.
                        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            Core.rotate(retMat, rotated, Core.ROTATE_90_CLOCKWISE)
                        }


                        //获得屏幕上扫描框的Rect位置
                        if (cropRect==null){
                            // Worked out once, from the first rotated frame; every later frame
                            // reuses this rectangle.
                            cropRect = BitmapUtils.getDisplayRect(cameraview,rotated)
                        }

                        Logger.debug("相机返回数据线程","丢失帧数${droppedFrames} 是否可再次发送数据:${canSend}  线程名字:${Thread.currentThread().name}")
                       // A manual capture takes priority over detection. Ownership of rotated
                       // passes to the pool task, which releases it, so it is not released here.
                       if (capturePending) {
                            capturePending = false
                            AppExecutors.getInstance().fixedPool.execute(Runnable {
                                saveCroppedMat(rotated)
                            })
                            return retMat
                        }
                        //发票模型初始化完成后才喂帧进去
                        if (modelReady && droppedFrames >= 1 && canSend && modelHandler != null) {
                                // Resetting the counter and clearing canSend before posting keeps
                                // later frames out until the model thread reopens the gate; the
                                // model thread releases the posted Mat.
                                droppedFrames = 0
                                canSend = false
                                val msg = Message.obtain()
                                msg.obj = rotated
                                modelHandler?.sendMessage(msg)

                        } else {
                            // Frames that are not posted are released at once, so native frame
                            // memory is freed every frame.
                            rotated.release()
                        }

                        return retMat
                    }
                }

                // A null frame yields an empty Mat, so the view still receives a value.
                return Mat()
            }

        })
        // initModel starts OpenCV and, through the permission callback, the camera. The presenter
        // is then asked to download the model, and the model thread is started. Frames are
        // analysed only once both modelReady and modelHandler are set.
        initModel()
        p.downloadModel("invoice_detect_sdk")
        startRecognitionThread()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (cameraview != null) {
            cameraview.disableView()
            cameraview.releaseCamera()
        }
        // Quitting the looper ends the model thread; quitSafely still delivers messages already
        // due, so their Mats are released.
        modelHandler?.looper?.quitSafely()

        //关闭模型
        tensorflowUtils?.closeSession()

    }


    override fun onPause() {
        super.onPause()
        // The orientation listener is registered in onResume and removed here, so sensor callbacks
        // stop while the screen is not in front; the flash icon is shown as off again.
        sensorManager?.unregisterListener(this)
        /*******重置闪光灯图标*******/
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

    }

    override fun onResume() {
        super.onResume()
        //动态注册屏幕方向监听器
        val mSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        // TYPE_ORIENTATION reports azimuth in values[0] and pitch in values[1], which
        // onSensorChanged reads as xValue and yValue.
        sensorManager?.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        //判断如果时间超过1s在进行方向判断，否则不能进行
        if (System.currentTimeMillis() - lastSensorTime < 1000) {
            return
        }
        lastSensorTime = System.currentTimeMillis();
        val xValue = values[0]
        val yValue = values[1]
        // Azimuth buckets: 100 gives 0, 180 gives -90, 270 gives 180, and 10 or 320 fall to the
        // else branch, giving 90.
        var dir = when {
            45 <= xValue && xValue < 135 -> 0;
            135 <= xValue && xValue < 225 -> -90
            225 <= xValue && xValue < 315 -> 180
            else -> 90
        }
        // A pitch between -120 and -30 overrides the azimuth result; for example pitch -60 with
        // azimuth 180 gives 0, not -90.
        if (yValue > -120 && yValue < -30) {
            //纠正竖屏时识别错误的问题
            dir = 0
        }
        // Animates from the previous angle to the new one over 500 ms, and fillAfter holds both
        // button groups at the end angle. rotation is updated last, so the next animation starts
        // where this one stopped.
        if (rotation != dir) {
            val rotateAnimation = RotateAnimation(
                    rotation.toFloat(), dir.toFloat(),
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            )
            rotateAnimation.fillAfter = true
            rotateAnimation.duration = 500
            rotateAnimation.interpolator = LinearInterpolator()
            rotateAnimation.repeatCount = 0
            ll_capt.startAnimation(rotateAnimation)
            ll_flash.startAnimation(rotateAnimation)


            //旋转文本
            this.cameraview.setTextAngle(dir)
            rotation = dir
        }

    }


    /**
     * 初始化OpenCV并开启相机
     */
    private fun initModel() {
        // If the bundled native libraries fail to load, the async loader calls initCallback later;
        // otherwise initCallback runs at once. Either way a successful load ends in enableView,
        // which is why other methods call this to restart the camera.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.11", applicationContext, initCallback);
        } else {
            initCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * 切换闪光灯的开启与关闭
     */
    fun toggleFlash() {
        // The camera's current flash mode decides which way to toggle; with no open camera, the
        // flash and its icon are forced to off.
        if (cameraview.mCamera != null) {
            val parameters = cameraview.mCamera!!.parameters
            if (parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                cameraview.setFlash(true)
                iv_flash.setImageResource(R.mipmap.mirorix_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
            } else {
                cameraview.setFlash(false)
                iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

            }
            return
        }
        cameraview.setFlash(false)
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //获取id
        var intent = intent;
        token = intent.getStringExtra("token")
        reimbursementId = intent.getStringExtra("reimbursementId")
        deviceId = intent.getStringExtra("device_id")
        maxNumber = intent.getIntExtra("maxNumber", 0)
        // token and deviceId must both be present; without them the screen closes before the
        // sensor manager or any click listener is set.
        if (token == null || deviceId == null) {
            ToastUtils.showToast("Token或者设备id不能为空")
            finish()
            return
        }

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager


        /**
         * 点击手动拍照
         */
        iv_close.setOnClickListener {
            finish()
        }
        // The button only raises a flag; the next camera frame does the cropping and saving.
        ll_capt.setOnClickListener {
            capturePending = true
        }
        ll_flash.setOnClickListener {
            toggleFlash()
        }
        //倒计时结束后显示手动拍照按钮
        startDonwTime(7.0f) { _, isFinish ->
            if (isFinish) {
                // The manual capture button appears only after the countdown started with 7.0f
                // reports that it has finished.
                ll_capt.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 图片路径与识别结果的对应关系
     */
    private val resultMap = HashMap<String, String>()



    /**
     * 判断是否可以返回识别的数据
     */
    fun returnResultIfDone() {
        Logger.debug("检查是否返回数据", "isOver=$isOver imgPathList.size=${imagePaths.size} successNumber=$successCount requestNetNumber=$requestCount 是否返回数据${isOver && ((imagePaths.size <= successCount) && requestCount == successCount)}")
        // Completion needs three things: the user has finished, imagePaths holds no more paths
        // than answers counted, and the answer count equals the request count. Example: two paths
        // sent and one answer back gives successCount 1, so nothing happens until the second
        // answer arrives.
        if (isOver && (imagePaths.size <= successCount) && requestCount == successCount) {
            //把所有图片识别报销单结果数据放到一个大集合，通知调用者识别结果
            val dataList = mutableListOf<String>()
            for (filePath in imagePaths) {
                // Paths with no stored answer are skipped, so the list can be shorter than
                // imagePaths; its order follows imagePaths.
                resultMap[filePath]?.let {
                    dataList.add(it)
                }
            }
            Logger.debug("采集到的报销数据为", "长度为:${dataList.size}${Gson().toJson(dataList)}")
            stopLoading()
            //回调识别结果数据
            GarvoRixMax.receiptBXLinstener?.onSuccess(Gson().toJson(dataList))
            //关闭当前页面
            finish()
        }
    }

    /**
     * 提交当前照片进行识别,如果已达到最大次数，提示并结束识别
     */
    private fun submitCurrentPhoto() {
        // Only code-200 answers raise validCount, so failed recognitions do not use up the limit.
        // With maxNumber 3 and three valid answers, the fourth submission opens this dialog
        // instead of sending a request, and confirming it still returns what was collected.
        if (validCount >= maxNumber) {
            cameraview.disableView()
            val dialog = MsgDialog.Builder(this)
            dialog.setTitle("剩余次数不足")
            dialog.setMessage("无法继续识别")
            dialog.setYes("确定") {
                isOver = true
                returnResultIfDone()
            }
            dialog.show()
        } else {
            //加入列表并请求识别结果，方便做最终结果处理
            imagePaths.add(currentImagePath)
            Logger.debug("当前保存的照片数据",imagePaths.toString())
            // Raised before the request, so returnResultIfDone waits for this answer.
            requestCount++
            p.recognizeReceipt(currentImagePath)
        }
    }

    /**
     * 保存成功后弹出采集结果对话框
     */
    fun showCaptureDialog() {
        // Wrapped in runOnUiThread because both callers run off the UI thread: detectAndCrop on
        // the model thread, saveCroppedMat on a pool thread.
        runOnUiThread {
            cameraview.disableView()
            photoCount += 1
            var dialog = MsgDialog.Builder(this)
            dialog.setTitle("采集完成")
            dialog.setMessage("当前第${photoCount}张")
            // Every button calls initModel to restart the camera, because saving disabled the
            // view; this one also submits the current photo.
            dialog.setYes("下一张") {
                initModel()
                submitCurrentPhoto()
            }
            // Retake adjusts only the count and list and restarts the camera; the current photo is
            // not submitted.
            dialog.setCancel("重新采集") {
                photoCount -= 1
                imagePaths.remove(currentImagePath)
                initModel()
            }
            // Finishing also submits the current photo, and the loading view stays up until
            // returnResultIfDone stops it.
            dialog.setCenter("完成") {
                isOver = true
                showLoading()
                submitCurrentPhoto()
            }
            dialog.show()
        }
    }

    /**
     * 启动模型线程
     */
    fun startRecognitionThread() {
        // A thread of its own: its looper can't be prepared again once onDestroy quits it, so a
        // pool thread that ran it could never run a later screen's loop.
        Thread({
            // This makes the thread a looper thread. Looper.loop() blocks until onDestroy quits it,
            // and modelHandler is set asynchronously; frames check it for null first.
            Looper.prepare()
            // Handles one frame per message: detectAndCrop runs, the Mat is released, and only
            // then does canSend reopen. Returning false lets the Handler's own handleMessage run
            // as well.
            modelHandler = Handler { msg ->
                Logger.debug("模型运行线程", "${Thread.currentThread().name}")
                val m = msg.obj as Mat
                //画面中和识别区域图片进行比较
                detectAndCrop(m)
                m.release()
                canSend = true
                false
            }

            Looper.loop()
        }).start()
    }


    /**
     * 检测图像是否符合采集条件并处理
     */
    private fun detectAndCrop(mat: Mat) {
        // Runs on the model thread with the rotated frame, cropped to cropRect. A blurred crop
        // ends here without an on-screen message.
        val bitmap = Bitmap.createBitmap(cropRect!!.width, cropRect!!.height, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(Mat(mat, cropRect), bitmap)
        val blurred = BitmapUtils().isBlurred(bitmap)
        if (blurred){
            Logger.info("TAG","报销图片模糊")
            return
        }


        // The crop is scaled to 300 by 390 and Base64-encoded for the model, whose output is split
        // on commas.
        val resizedBitmap = Bitmap.createScaledBitmap(bitmap, 300, 390, true)
        var base64 = BitmapUtils.bitmapToBase64(resizedBitmap)
              val strResult = tensorflowUtils.runSession(base64, 8)
              Logger.info("发票模型结果", strResult)
        var strArr = strResult.split(",")
        //过滤不合法的数据
        if (strArr.size != 9) {
            return
        }
        // w runs from the first x to the second x, and h from the first y to the third y, both as
        // fractions of the crop. Scaled to pixels, they also decide the orientation branch.
        val w = strArr[3].toFloat() - strArr[1].toFloat()
        val h = strArr[6].toFloat() - strArr[2].toFloat()
        //是否为横屏
        val isHorizontal = ((strArr[3].toFloat() - strArr[1].toFloat()) * bitmap.width) > ((strArr[6].toFloat() - strArr[2].toFloat()) * bitmap.height)
        //三角形面积
        var area = TriangleUtils.triangleArea(strArr[1].toFloat() * bitmap.width, strArr[2].toFloat() * bitmap.height, strArr[3].toFloat() * bitmap.width, strArr[4].toFloat() * bitmap.height, strArr[5].toFloat() * bitmap.width, strArr[6].toFloat() * bitmap.height)
        // The area in crop pixels is the sum of two triangles that share points 2 and 3: points
        // 1-2-3 and 2-3-4.
        area += TriangleUtils.triangleArea(strArr[3].toFloat() * bitmap.width, strArr[4].toFloat() * bitmap.height, strArr[5].toFloat() * bitmap.width, strArr[6].toFloat() * bitmap.height, strArr[7].toFloat() * bitmap.width, strArr[8].toFloat() * bitmap.height)
        //先检验是否为竖发票
        if (!isHorizontal) {
            //检验可信度
            if (strArr[0].toFloat() < 0.9) {
                //没有发现发票
                cameraview.setMsgHorizontal("未发现发票")
                // Checks run in order, and the first one that fails sets the message: confidence
                // below 0.9, then below 0.95, then w above two thirds or h above five sixths, then
                // an area below a third of the crop. Example: on a 300 by 400 crop, an area under
                // 40000 pixels asks the user to move closer.
                return
            } else if (strArr[0].toFloat() < 0.95) {
                //请保持发票完整
                cameraview.setMsgHorizontal("请保持发票完整")
                return
            }else if(( w * bitmap.width) * 1.5 > bitmap.width){
                //请远离一些
                cameraview.setMsgHorizontal("请远离一些")
                return
            }else if(( h * bitmap.height) * 1.2 > bitmap.height){
                //请远离一些
                cameraview.setMsgHorizontal("请远离一些")
                return
            }

              //请靠近一些
            else if (area * 1.2 * 1.5 < (bitmap.width * bitmap.height) * 0.6) {
                cameraview.setMsgHorizontal("请靠近一些")
                return
            }
            cameraview.setMsgHorizontal("完成")
        } else {
            //检验可信度
            if (strArr[0].toFloat() < 0.9) {
                //没有发现发票
                cameraview.setMsg("未发现发票")
                // Same order with the limits swapped: w above five sixths or h above two thirds
                // asks the user to move back, and the area limit is a sixth of the crop, under
                // 20000 pixels on a 300 by 400 crop.
                return
            } else if (strArr[0].toFloat() < 0.95) {
                //请保持发票完整
                cameraview.setMsg("请保持发票完整")
                return
            }else if(( w * bitmap.width) * 1.2 > bitmap.width){
                //请远离一些
                cameraview.setMsg("请远离一些")
                return
            }else if(( h * bitmap.height) * 1.5 > bitmap.height){
                //请远离一些
                cameraview.setMsg("请远离一些")
                return
            }

            else if (area * 1.2 * 1.5 < (bitmap.width * bitmap.height) * 0.3) {
                cameraview.setMsg("请靠近一些")
                return
            }
            cameraview.setMsg("完成")
        }

        //bitmap转文件保存
        val path = BitmapUtils.saveBitmap(bitmap, System.currentTimeMillis().toString() + ".jpg")
        // Only a crop that passes every check gets here. The full-size crop, not the scaled copy,
        // is saved under a millisecond-timestamp name, and the camera stays stopped until a dialog
        // button restarts it.
        currentImagePath = path
        //凭证扫描完成流程
        cameraview.disableView()
        showCaptureDialog()
        return
    }
    /**
     * 发票模型结束、开启流程
     */
    fun initInvoiceModel(modelName: String) {
        // Posted to the UI thread. Any open session is closed before the model file in the
        // external cache directory is opened, and a result other than 0 or 1 closes the screen.
        runOnUiThread{
            //发票模型
            Logger.info("倒计时","开始倒计时开启模型")
            val modelPath = "${externalCacheDir?.absolutePath}${File.separator}invoice_detect.pb"
            val modelFile = File(modelPath)
            val colseResult = tensorflowUtils?.closeSession()
            val model = tensorflowUtils?.openSession(modelPath)
            Logger.info("发票模型初始化", "关闭结果 $colseResult 开启结果$model  文件是否存在${modelFile.exists()} 地址:$modelPath")
            if (model == 1 || model == 0) {
                modelReady = true
            } else {
                finish()
            }
        }

    }

    /**完成回调**/
    fun onSuccess(imagePath: String, result: String) {
        // validCount rises only for code 200, while successCount rises for every answer, so failed
        // recognitions still let completion proceed. The raw JSON is stored under its path.
        val resultBean = Gson().fromJson(result, ReceiptBXResultBean::class.java)
        if (resultBean.code == 200) {
            validCount += 1
        }
        //识别成功计数器加一
        successCount += 1
        resultMap[imagePath] = result
        //判断是否到达限定条件
        returnResultIfDone()
    }

    /**
     * 发票抠图保存成功流程
     */
    fun saveCroppedMat(mat: Mat) {
        // Runs on a pool thread with the rotated frame handed over by onCameraFrame. Unlike
        // detectAndCrop, it saves the crop with no blur or model checks, and it releases the Mat
        // itself.
        cameraview.disableView()
        Logger.debug("截取区域为:","$cropRect 宽${cropRect!!.width},高${cropRect!!.height}  相机返回数据为:$mat")

        val bitmap = Bitmap.createBitmap(cropRect!!.width, cropRect!!.height, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(Mat(mat, cropRect), bitmap)
        mat.release()
        //bitmap转文件保存
        val path = BitmapUtils.saveBitmap(bitmap, System.currentTimeMillis().toString() + ".jpg")
        currentImagePath = path
        //凭证扫描完成流程
        cameraview.disableView()
        showCaptureDialog()
        return
    }

}
