/*
 * Runs a camera screen that collects receipt images and posts the uploaded results back through
 * EventBus. Frames from the OpenCV camera view are rotated in onCameraFrame. A frame is saved in
 * one of two ways: a capture tap hands it to a pool thread for cropAndSave, or every tenth frame
 * goes to a dedicated looper thread where recognizeInvoice checks blur and the model's box output.
 * Both paths end in showCaptureDialog, whose buttons retake, continue or finish. Continuing or
 * finishing calls handleCapturedImage, which enforces maxCaptureCount and asks the presenter to
 * upload the image. Replies reach onRecognitionResult, and checkAndReturnResult posts and closes
 * once collection is over and every upload has a reply.
 */
package com.mirorix.camera

import android.Manifest
import android.content.Context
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
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import app.receipt.presenter.ReceiptScanBXPresenter
import app.image.BitmapUtils
import app.image.TriangleUtils
import app.ui.dialog.MsgDialog
import app.util.AppExecutors
import app.util.Logger
import app.util.PermissionHelper
import app.util.ToastUtils

import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2
import com.garvorix.max_library.view.TextJavaCamerView
import com.shargoodata.tf.TensorflowUtils

import com.google.gson.Gson
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

import java.io.File
import java.util.concurrent.TimeUnit

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect

/**
 * Implements SensorEventListener so that orientation readings rotate the capture and flash
 * controls; the flags capturing, ready and recognitionOver are shared between the UI, camera and
 * model threads.
 */
class ReceiptSacnBXActivity : AbsLoadActivity(), SensorEventListener {
    /**
     * Time in milliseconds of the last sensor event that was handled; onSensorChanged ignores any
     * event less than 1000 ms after it.
     */
    private var lastSensorTime: Long = 0.toLong()
    /**
     * Set by the capture button on the UI thread, then read and cleared by onCameraFrame on the
     * camera thread, so the first frame after a tap is the one saved.
     */
    @Volatile
    var capturing = false // 是否执行了截图操作
    /**
     * Reset to 0 each time a frame is sent to the model, so at most one frame in ten reaches it.
     */
    var frameCount = 0 // 相机数据帧数
    /**
     * Computed once from the first rotated frame, then reused for every crop in both the capture
     * path and the model path.
     */
    var cropRect: Rect? = null // 截取区域
    /**
     * Read from the intent extra "maxNumber" with a default of 0; with 0, the limit check in
     * handleCapturedImage fails on the first image.
     */
    private var maxCaptureCount = 0 // 可采集报销数量
    /**
     * Counts every upload reply, whatever its code; compared with requestCount to tell whether
     * uploads are still pending.
     */
    @Volatile
    private var successNumber = 0 // 成功调用的次数
    var captureCount = 0 // 采集的报销数量
    /**
     * Incremented just before each upload starts, so requestCount minus successNumber gives the
     * number of replies still outstanding.
     */
    private var requestCount = 0 // 本次发送成功的图片数量
    /**
     * Counts only the replies whose code is 200; failed replies do not use up the capture limit.
     */
    private var successResultCount = 0 // 单次有结果返回的图片数量
    private var modelLoaded = false // 模型是否加载成功
    /**
     * Set by the "完成" button or by the limit dialog; checkAndReturnResult posts nothing until it
     * is true.
     */
    @Volatile
    private var recognitionOver = false // 标记采集是否结束
    private var sensorManager: SensorManager? = null // 传感器管理器
    /**
     * Stays null until the model thread has prepared its looper; onCameraFrame sends nothing to
     * the model while it is null.
     */
    var handler: Handler? = null // 模型线程的消息处理器
    /**
     * The angle last applied to the controls, used as the start angle of the next rotate
     * animation.
     */
    private var rotationAngle = 0 // 上一次的角度
    val TAG = "ReceiptSacnActivity" // 标识符
    private val presenter: ReceiptScanBXPresenter =
        ReceiptScanBXPresenter(this)
    var detector = TensorflowUtils()
        private set
    /**
     * Cleared before a frame goes to the model thread and set again once that frame is handled, so
     * at most one frame is in flight at a time.
     */
    @Volatile
    var ready = true // 检测是否闲置

    /**
     * Written on the pool or model thread when an image is saved, and read by the dialog buttons
     * on the UI thread.
     */
    var currentImagePath: String = "" // 当前发票的本地路径
        private set
    /**
     * The order of this list decides the order of the posted results, because checkAndReturnResult
     * walks it to build resultList.
     */
    val imgPathList = ArrayList<String>() // 采集的图片本地路径
    /**
     * Acts only on SUCCESS: it requests storage and camera permissions and enables the camera view
     * only when they are granted; a denial finishes the screen.
     */
    private val loaderCallback = object : BaseLoaderCallback(this@ReceiptSacnBXActivity) {
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    val permissions = arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    )
                    PermissionHelper.getInstance().requestPermissionsWithRationale(
                        this@ReceiptSacnBXActivity,
                        false,
                        permissions,
                        object : PermissionHelper.PermissionCallback {
                            override fun onGranted() {
                                Log.e(TAG, "openOpenCV")
                                findViewById<TextJavaCamerView>(R.id.cameraview).isFocusable = true
                                findViewById<TextJavaCamerView>(R.id.cameraview).setCameraPermissionGranted()
                                findViewById<TextJavaCamerView>(R.id.cameraview).enableView()
                            }

                            override fun onDenied(errorCode: Int) {
                                ToastUtils.showToast("权限不足，功能运行异常")
                                finish()
                            }
                        })
                    // Called right after the permission request is started, not after it is
                    // answered.
                    super.onManagerConnected(status)
                }
            }
        }
    }

    /**
     * resultMap is keyed by image path, and a later reply for the same path replaces the earlier
     * one; resultList is rebuilt from it on each return.
     */
    private var resultList = ArrayList<InvoiceResultBean2>()
    private var resultMap = HashMap<String, InvoiceResultBean2>()


    override fun getExtraLayoutId() = R.layout.base_receipt_number_load

    override fun initViews(savedInstanceState: Bundle?) {
        mBaseBinding.titleView.visibility = View.GONE
        maxCaptureCount = intent.getIntExtra("maxNumber", 0)
        // initCamera also loads the model and starts the model thread, so the listener and thread
        // exist before the camera view is enabled.
        initSensorAndButtons()
        initCamera()
    }

    /**
     * 初始化控件和传感器
     */
    fun initSensorAndButtons() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<LinearLayout>(R.id.ll_capt).setOnClickListener {
            capturing = true
        }
        findViewById<LinearLayout>(R.id.ll_flash).setOnClickListener { toggleFlash() }
        // interval(0, 1 s).take(7) emits at 0 through 6 seconds, so onComplete, which shows the
        // capture button, runs about six seconds after the screen opens.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(7).subscribeOn(Schedulers.io())
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onNext(i: Long) {
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                    findViewById<LinearLayout>(R.id.ll_capt).visibility =
                        View.VISIBLE
                }
            })
    }

    /**
     * 初始化相机
     */
    fun initCamera() {
        findViewById<TextJavaCamerView>(R.id.cameraview).setCvCameraViewListener(object : CvCameraViewListener2 {
            override fun onCameraViewStarted(width: Int, height: Int) {
                Log.e(TAG, "height:$height,width:$width")
            }

            override fun onCameraViewStopped() {
                Log.e(TAG, "onCameraViewStopped")
            }

            // Runs on the camera thread. It always returns the unrotated source for display, while
            // the rotated copy is what gets cropped, saved or checked.
            override fun onCameraFrame(inputFrame: CvCameraViewFrame?): Mat {
                frameCount++
                val source = inputFrame?.rgba()
                if (source != null) {
                    val destination = Mat()
                    // 如果是竖屏状态下，将源图像顺时针旋转90°
                    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        Core.rotate(source, destination, Core.ROTATE_90_CLOCKWISE)
                    }
                    // The display rect comes from the first frame only, so a later orientation
                    // change does not move the crop.
                    if (cropRect == null) {
                        cropRect = BitmapUtils.getDisplayRect(
                            findViewById<TextJavaCamerView>(R.id.cameraview),
                            destination
                        ) //获取区域
                    }
                    // 处理更新逻辑
                    if (capturing) {
                        // 先保存图片逻辑截图备用
                        capturing = false
                        // 处理保存和识别的逻辑
                        AppExecutors.getInstance().getFixedPool().execute({ cropAndSave(destination) })
                        return source
                    }
                    // For example, frames 1 to 9 are skipped and frame 10 is sent if the model is
                    // idle; if it is busy, frameCount keeps growing and the next frame after ready
                    // turns true is sent.
                    if (modelLoaded && frameCount >= 10 && ready && handler != null) {
                        frameCount = 0
                        // 在处理方法中提供结果回调逻辑
                        ready = false
                        val message = Message.obtain()
                        // The model thread releases this Mat after recognizeInvoice, so it must
                        // not be released here.
                        message.obj = destination
                        handler?.sendMessage(message)
                        return source
                    }
                    // Neither saved nor sent to the model thread: nothing reads the rotated copy
                    // any more.
                    destination.release()
                    return source
                } else {
                    // A null frame yields an empty Mat for display, and the counters and flags are
                    // left as they were.
                    return Mat()
                }
            }
        })

        // Also called again from the dialog buttons: the callback re-requests permission and
        // enables the camera view that disableView stopped.
        initOpenCV()
        presenter.loadInvoiceModels("invoice_detect_sdk") //模型初始化
        // The thread starts after the model load request, so handler and modelLoaded may still be
        // unset for the first frames; onCameraFrame checks both.
        startModelThread()
    }

    /**
     * If the bundled native library loads, the callback is invoked directly with SUCCESS;
     * otherwise loading goes through the async OpenCV manager, which calls the same callback.
     */
    private fun initOpenCV() {
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.11", applicationContext, loaderCallback)
        } else {
            loaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }


    /**
     * 切换闪光灯
     */
    fun toggleFlash() {
        // Reads the current flash mode from the camera parameters: if it is off, the flash is
        // turned on and its label highlighted; otherwise, or when there is no camera yet, the
        // flash is turned off and the normal look restored.
        if (findViewById<TextJavaCamerView>(R.id.cameraview)?.mCamera != null) {
            val camera = findViewById<TextJavaCamerView>(R.id.cameraview)?.mCamera
            val parameters = camera!!.parameters
            if (parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                findViewById<TextJavaCamerView>(R.id.cameraview).openFlash(true)
                findViewById<ImageView>(R.id.iv_flash).setImageResource(
                    R.mipmap.photo_btn_flash_s)
                findViewById<TextView>(R.id.tv_flash).setTextColor(resources.getColor(R.color.textview_focused_color))
            } else {
                findViewById<TextJavaCamerView>(R.id.cameraview).openFlash(false)
                findViewById<ImageView>(R.id.iv_flash).setImageResource(
                    R.mipmap.photo_btn_flash_n)
                findViewById<TextView>(R.id.tv_flash).setTextColor(resources.getColor(R.color.textview_color))
            }
        } else {
            findViewById<TextJavaCamerView>(R.id.cameraview).openFlash(false)
            findViewById<ImageView>(R.id.iv_flash).setImageResource(
                R.mipmap.photo_btn_flash_n)
            findViewById<TextView>(R.id.tv_flash).setTextColor(resources.getColor(R.color.textview_color))
        }
    }

    /**
     * 判断是否可以返回数据
     */
    fun checkAndReturnResult() {
        // Runs after each upload reply and when collection ends, so whichever of the two comes
        // last triggers the return.
        Logger.error("检查是否返回数据",
            "isOver=" + recognitionOver +
                    " imgPathList.size=" + imgPathList.size +
                    " successNumber=" + successNumber +
                    " requestNetNumber=" + requestCount +
                    " 是否返回数据" + (recognitionOver && imgPathList.size <= successNumber && requestCount == successNumber)
        )
        // 如果采集完成，并且发送的指定数量和接收的数量相等是，则处理数据
        if (recognitionOver && imgPathList.size <= successNumber && requestCount == successNumber) {
            // Example: with 3 paths, 3 requests, 3 replies and recognitionOver true, all three
            // checks pass; a path with no stored reply is simply left out of resultList.
            resultList.clear()
            for (path in imgPathList) {
                val invoiceResult = resultMap[path]
                if (invoiceResult != null) resultList.add(invoiceResult)
            }
            Logger.error("采集到的报销数据为", "长度为:" + resultList.size + Gson().toJson(resultList) )
            dismissLoading()
            // Type 1 marks these as results of this screen for its EventBus subscribers; the
            // loading dialog shown by "完成" is dismissed just before.
            val eventBusResult = EventBusResultBean2()
            eventBusResult.setDataList(resultList)
            eventBusResult.setType(1)
            EventBus.getDefault().post(eventBusResult)
            finish()
        }
    }

    /**
     * 将保存的图片传递给网络
     */
    private fun handleCapturedImage() {
        // 检查是否超过最大识别次数 (uploads still awaiting their reply count toward it)
        if (successResultCount + requestCount - successNumber >= maxCaptureCount) {
            // When the limit is hit, the current image is not added to imgPathList and not
            // uploaded; confirming the dialog ends collection.
            findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
            val b = MsgDialog.Builder(this)
            b.setTitle("剩余次数不足")
            b.setMessage("无法继续识别")
            b.setYes("确定") {
                recognitionOver = true
                checkAndReturnResult()
            }
            b.show()
            return
        }
        // 再保存图片后，将图片保存地址放到队列中
        imgPathList.add(currentImagePath)
        Logger.error("当前保存的照片数据", imgPathList.toString())

        // 将图片传送给网络
        requestCount++
        presenter.uploadImage(currentImagePath)
    }

    /**
     * 显示采集图片成功弹窗
     */
    fun showCaptureDialog() {
        runOnUiThread {
            findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
            captureCount++
            val b = MsgDialog.Builder(this@ReceiptSacnBXActivity)
            b.setTitle("采集完成")
            b.setMessage("当前第" + captureCount + "张")
            // Restarts the camera through the permission callback, then uploads the image that was
            // just saved.
            b.setYes("下一张") {
                initOpenCV()
                handleCapturedImage()
            }
            // Restarts the camera without uploading, and undoes the captureCount increment made
            // when this dialog was shown.
            b.setCenter("重新采集") {
                captureCount--
                imgPathList.remove(currentImagePath)
                initOpenCV()
            }
            // recognitionOver is set before the last upload, so that upload's reply can trigger
            // the return; if the limit is already reached, the limit dialog opens instead.
            b.setCancel("完成") {
                recognitionOver = true
                showLoadingDialog()
                handleCapturedImage()
            }
            b.show()
        }
    }


    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Logger.error("精度发生变化", "参数值为:" + accuracy + " " + sensor)
    }

    /**
     * quitSafely still handles messages already due, then Looper.loop returns and the model thread
     * ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (findViewById<TextJavaCamerView>(R.id.cameraview) != null) {
            findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
            findViewById<TextJavaCamerView>(R.id.cameraview).releaseCamera()
        }

        // The model session is closed with the activity, and the model thread's loop ends, which
        // ends its thread.
        detector.closeSession()
        handler?.looper?.quitSafely()
    }

    /**
     * Only the flash icon and text are reset to the off look; the camera flash itself is not
     * changed here.
     */
    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
        // 取消注册传感器监听器
        findViewById<ImageView>(R.id.iv_flash).setImageResource(
            R.mipmap.photo_btn_flash_n)
        findViewById<TextView>(R.id.tv_flash).setTextColor(resources.getColor(R.color.textview_color))
    }

    /**
     * TYPE_ORIENTATION gives azimuth in values[0] and pitch in values[1], both in degrees.
     */
    override fun onResume() {
        super.onResume()
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        sensorManager?.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * Throttled to one event per second. values[0] in [45,135) maps to 0, [135,225) to -90,
     * [225,315) to 180, and anything else to 90; for example, 200 gives -90.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val values = event.values
        val currentTime = System.currentTimeMillis()
        if (currentTime - lastSensorTime < 1000) {
            return
        }
        lastSensorTime = currentTime
        var rotationDegree = 0
        val y = values[0]
        if (45 <= y && y < 135) {
            rotationDegree = 0
        } else if (135 <= y && y < 225) {
            rotationDegree = -90
        } else if (225 <= y && y < 315) {
            rotationDegree = 180
        } else {
            rotationDegree = 90
        }
        // A pitch between -120 and -30 degrees overrides the mapping with 0; for example, a pitch
        // of -60 keeps the controls upright.
        if (values[1] > -120 && values[1] < -30) {
            rotationDegree = 0
        }
        // 如果旋转角度发生变化，更新视图的角度
        if (rotationAngle != rotationDegree) {
            // Animates from the previous angle to the new one around each view's centre, and
            // fillAfter keeps the end angle; one animation object drives both controls.
            val rotateAnimation = RotateAnimation(
                rotationAngle.toFloat(),
                rotationDegree.toFloat(),
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            // 设置动画持续时间（旋转速度）
            rotateAnimation.duration = 500
            // 设置动画结束后保持旋转后的正常角度
            rotateAnimation.fillAfter = true
            // 动画重复次数（0表示不重复）
            rotateAnimation.repeatCount = 0
            // 动画插值器（例如LinearInterpolator匀速旋转）
            rotateAnimation.interpolator = LinearInterpolator()
            // 将动画应用到自己的视图上
            findViewById<LinearLayout>(R.id.ll_capt).startAnimation(rotateAnimation)
            findViewById<LinearLayout>(R.id.ll_flash).startAnimation(rotateAnimation)
            // The camera view's hint text is turned to the same angle as the controls.
            findViewById<TextJavaCamerView>(R.id.cameraview).setTextAngle(rotationDegree)
            rotationAngle = rotationDegree
        }
    }

    /**
     * 开启模型运行线程
     */
    fun startModelThread() {
        // A thread of its own: its looper can't be prepared again once onDestroy quits it, so a
        // pool thread that ran it could never run a later screen's loop.
        Thread(Runnable {
            // This thread gets its own Looper, so handler callbacks run here and not on the UI
            // thread. Looper.loop keeps the thread busy until onDestroy quits it.
            Looper.prepare()
            // The handler is created on this new thread, so other threads may see handler as null
            // until this line has run.
            handler = Handler(
                Handler.Callback {
                    val thread = Thread.currentThread()
                    Logger.error("模型运行线程", "" + thread.name)
                    // 在这里处理消息
                    val destination: Mat = it.obj as Mat
                    // ready is set again even when recognizeInvoice returns early, for example for
                    // a blurry frame, so the next frame can be sent.
                    recognizeInvoice(destination)
                    // 释放
                    destination.release()
                    ready = true
                    // Returning false lets the Handler also call its own handleMessage after this
                    // callback.
                    false
                })
            Looper.loop()
        }).start()
    }

    /**
     * 加载模型数据
     * @param modelPath
     */
    fun loadModel(modelPath: String) {
        runOnUiThread {
            Logger.debug("倒计时", "开始倒计时开启模型")
            val file: File = File(modelPath)
            val closeSession: Int = detector.closeSession()
            val openSession: Int = detector.openSession(modelPath)
            Logger.debug(
                "发票模型初始化",
                "关闭结果 " + closeSession + " 开启结果" + openSession + "  文件是否存在" + file.exists() + " 地址:" + modelPath
            )
            if (openSession == 1 || openSession == 0) {
                modelLoaded = true
            } else {
                finish()
            }
        }
    }

    /**
     * Crops the frame, drops blurry crops, and runs the model on a 300x390 base64 copy. A result
     * is used only if it splits into 9 comma fields: field 0 is compared with 0.9 and 0.95, and
     * fields 1 to 8 are read as four x,y points given as fractions of the crop size.
     */
    private fun recognizeInvoice(destination: Mat) {
        // 将Mat转换为Bitmap
        val bitmap =
            Bitmap.createBitmap(
                cropRect!!.width,
                cropRect!!.height,
                Bitmap.Config.ARGB_8888
            )
        val cropped = Mat(destination, cropRect!!)
        Utils.matToBitmap(cropped, bitmap)
        cropped.release()
        val bitmapUtils = BitmapUtils()
        val isBlurry = bitmapUtils.isBlurred(bitmap)
        if (isBlurry) {
            Logger.debug("TAG", "报销图片模糊")
            return
        }
        // Only the scaled copy is given to the model; the saved file uses the full-size crop
        // bitmap.
        val scaleBitmap = Bitmap.createScaledBitmap(bitmap, 300, 390, true)
        val base64_data = BitmapUtils.bitmapToBase64(scaleBitmap)
        val runSession =
            detector.runSession(
                base64_data,
                8
            )
        Logger.debug("发票模型结果", runSession!!)

        var parseBean: Array<String>? = runSession.split(",".toRegex()).toTypedArray()
        if (parseBean!!.size != 9) {
            return
        }

        val cutWidth = cropRect!!.width
        val cutHeight = cropRect!!.height
        // 判断截取区域的比较
        val width =
            ((parseBean!![3].toFloat() - parseBean!![1].toFloat()) * bitmap.width).toDouble()
        val height =
            ((parseBean!![6].toFloat() - parseBean!![2].toFloat()) * bitmap.height).toDouble()
        // True when the box is wider than it is tall; this picks the branch with setMsg rather
        // than setMsgHorizontal, along with its factors.
        val isCaptureBiggerHeight = width > height
        val area1 =
            TriangleUtils.triangleArea(
                parseBean!![1].toFloat() * bitmap.width,
                parseBean!![2].toFloat() * bitmap.height,
                parseBean!![3].toFloat() * bitmap.width,
                parseBean!![4].toFloat() * bitmap.height,
                parseBean!![5].toFloat() * bitmap.width,
                parseBean!![6].toFloat() * bitmap.height
            )
        val area2 =
            TriangleUtils.triangleArea(
                parseBean!![3].toFloat() * bitmap.width,
                parseBean!![4].toFloat() * bitmap.height,
                parseBean!![5].toFloat() * bitmap.width,
                parseBean!![6].toFloat() * bitmap.height,
                parseBean!![7].toFloat() * bitmap.width,
                parseBean!![8].toFloat() * bitmap.height
            )
        // Sum of triangles P1P2P3 and P2P3P4, which share the edge P2-P3; this is compared with
        // the crop area to decide "请靠近一些".
        val totalArea = area1 + area2

        // Example on a 1000x800 crop with a score of 0.97, width 700, height 500 and area 350000:
        // 840 ≤ 1000, 750 ≤ 800, and 630000 ≥ 240000, so "完成" is shown and the image is saved.
        if (isCaptureBiggerHeight) {
            if (parseBean!![0].toFloat() < 0.9) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("未发现发票")
                return
            } else if (parseBean!![0].toFloat() < 0.95) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请保持发票完整")
                return
            }
            if (width * 1.2 > cutWidth) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请远离一些")
                return
            } else if (height * 1.5 > cutHeight) {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请远离一些")
                return
            }
            if (totalArea * 1.2 * 1.5 < cutWidth * cutHeight * 0.3) {
                findViewById<TextJavaCamerView>(R.id.cameraview)?.setMsg("请靠近一些")
                return
            }
            findViewById<TextJavaCamerView>(R.id.cameraview)?.setMsg("完成")
        } else {
            // For a box taller than it is wide, the width and height factors swap, and the area
            // threshold rises from 0.3 to 0.6 of the crop.
            if (parseBean!![0].toFloat() < 0.9) {
                findViewById<TextJavaCamerView>(R.id.cameraview)?.setMsgHorizontal("未发现发票")
                return
            } else if (parseBean!![0].toFloat() < 0.95) {
                findViewById<TextJavaCamerView>(R.id.cameraview)?.setMsgHorizontal("请保持发票完整")
                return
            }
            if (width * 1.5 > cutWidth) {
                findViewById<TextJavaCamerView>(R.id.cameraview)?.setMsgHorizontal("请远离一些")
                return
            } else if (height * 1.2 > cutHeight) {
                findViewById<TextJavaCamerView>(R.id.cameraview)?.setMsgHorizontal("请远离一些")
                return
            }
            if (totalArea * 1.2 * 1.5 < cutWidth * cutHeight * 0.6) {
                findViewById<TextJavaCamerView>(R.id.cameraview)?.setMsgHorizontal("请靠近一些")
                return
            }
            findViewById<TextJavaCamerView>(R.id.cameraview)?.setMsgHorizontal("完成")
        }
        // 满足基本三点的要求我们保存图片
        currentImagePath = BitmapUtils.saveBitmap(bitmap, System.currentTimeMillis().toString() + ".jpg")
        // 将相机的图像变为暂停状态
        findViewById<TextJavaCamerView>(R.id.cameraview)?.disableView()
        // 提示采集照片，并且弹出窗口
        showCaptureDialog()
    }

    /**
     * Runs on a pool thread for a capture tap, with no blur or model checks. It owns mat and
     * releases it after cropping, then saves the crop under a millisecond timestamp name and opens
     * the capture dialog.
     */
    fun cropAndSave(mat: Mat) {
        findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
        Logger.error(
            "截取区域为:",
            cropRect.toString() + " 宽" + cropRect!!.width + ",高" + cropRect!!.height + "  相机返回数据为:" + mat
        )

        val bitmap =
            Bitmap.createBitmap(
                cropRect!!.width,
                cropRect!!.height,
                Bitmap.Config.ARGB_8888
            )
        val cropped = Mat(mat, cropRect!!)
        Utils.matToBitmap(cropped, bitmap)
        // 释放资源
        cropped.release()
        mat.release()

        currentImagePath = BitmapUtils.saveBitmap(bitmap, System.currentTimeMillis().toString() + ".jpg")

        // 将相机的图像变为暂停状态
        findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
        // 提示采集照片，并且弹出窗口
        showCaptureDialog()
    }

    /**
     * Every reply is counted in successNumber, but only code 200 counts toward the limit. The
     * reply is stored by its image path, and then a return is tried, so the last reply after "完成"
     * closes the screen.
     */
    fun onRecognitionResult(result: InvoiceResultBean2) {
        // 将结果进行回调
        if (result.code == 200) {
            successResultCount++
        }
        successNumber++
        resultMap[result.imgPath] = result
        checkAndReturnResult()
    }

}
