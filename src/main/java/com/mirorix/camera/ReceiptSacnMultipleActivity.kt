/*
 * Runs a receipt-scanning screen: an OpenCV camera preview feeds frames that are either saved on a
 * manual tap or, once a TensorFlow model is loaded, sampled every tenth frame to a dedicated
 * looper thread that checks sharpness and the detected box before saving the crop. Each saved crop
 * opens a dialog whose buttons restart the preview, drop the shot, or end the session, and kept
 * shots are passed to the presenter for upload while a quota limits how many go out. Counters such
 * as successNumber, requestNetNumber and imgPathList are shared between the UI, camera, pool and
 * recognition threads. loadModel and onInvoiceResult take the model path and each upload's reply
 * from outside this class. Once the user has ended the session and every upload is answered, the
 * gathered results are posted over EventBus and the screen finishes.
 */
package com.mirorix.camera

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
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
import android.widget.ImageView
import app.receipt.presenter.ReceiptScanMultiplePresenter
import app.util.AppExecutors
import app.util.Logger
import app.util.PermissionHelper
import app.util.ToastUtils
import app.ui.dialog.MsgDialog
import app.image.BitmapUtils
import app.image.TriangleUtils
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2
import com.garvorix.max_library.view.TextJavaCamerView
import com.shargoodata.tf.TensorflowUtils
import com.google.gson.Gson
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import org.greenrobot.eventbus.EventBus

class ReceiptSacnMultipleActivity: AbsLoadActivity(), SensorEventListener {
    val tag = "ReceiptSacnActivity"
    /**
     * Time of the last handled orientation event; onSensorChanged drops events less than 1000 ms
     * after it.
     */
    private var lastSensorTime:Long = 0
    /**
     * Angle last applied to the flash icon and camera text, used as the start angle of the next
     * rotation animation.
     */
    private var lastRotation = 0
    private val presenter= ReceiptScanMultiplePresenter(this)

    /**
     * Set only when the user ends the session (the 完成 button or the quota dialog);
     * submitResultsIfComplete returns early until it is true.
     */
    @Volatile
    private var isOver=false   //手动完成模式
    /**
     * Frames counted since the last frame handed to recognition; it keeps growing while
     * recognition is busy, so the first frame after it frees up is sent at once.
     */
    var frameCount = 0
    private var sensorManager: SensorManager? = null
    /**
     * Computed once from the first rotated frame and the view, then reused by both saveCapture and
     * analyzeReceipt, which dereference it with !!.
     */
    var cropRect: Rect? = null //裁切后的
    /**
     * Read from the maxNumber extra, 0 when absent; processCapture compares the quota against it.
     */
    private var maxNumber=0   //总次数
    var tensorflowUtils= TensorflowUtils()

    /**
     * Becomes true only in loadModel when openSession returns 0 or 1; until then no frame is sent
     * to recognition.
     */
    private var modelReady = false
    /**
     * Cleared when a frame is handed to the recognition thread and set again after it is analysed,
     * so at most one frame is in flight.
     */
    @Volatile
    var recognitionEnabled: Boolean = true
    /**
     * Created on the recognition thread, so it stays null for the first frames and onCameraFrame
     * checks it.
     */
    var recognitionHandler: Handler? = null

    /**
     * Written by the capture button on the UI thread and read and cleared on the camera thread,
     * hence volatile.
     */
    @Volatile
    var capturePending: Boolean = false //当前正再拍照
    /**
     * Path of the latest saved image, the one the dialog buttons and processCapture act on.
     */
    var currentImgPath = ""   //记录地址
    /**
     * Paths in capture order; submitResultsIfComplete builds its result list in this order.
     */
    var imgPathList= arrayListOf<String>()   //图片地址
    /**
     * Count of upload replies received, whatever their code.
     */
    @Volatile
    private var successNumber=0  //已返回结果的次数
    /**
     * Shown in the dialog as the shot number; the retake button takes it back down.
     */
    var savedCount =0   //已经保存的次数
    /**
     * Only replies with code 200 are counted here, and these count against the quota.
     */
    private var successCount = 0  //识别到的有效报销次数
    /**
     * Uploads started; with successNumber it gives the number still awaiting a reply.
     */
    private var requestNetNumber =0  //调用接口的次数

    /**
     * Only a SUCCESS status is handled: the camera and storage permissions are requested, a grant
     * starts the preview and a denial closes the screen; any other status does nothing here.
     */
    private var openCvCallback: BaseLoaderCallback? = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            if (status == LoaderCallbackInterface.SUCCESS) {
                PermissionHelper.getInstance().requestPermissionsWithRationale(
                    this@ReceiptSacnMultipleActivity,
                    false,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ),
                    object : PermissionHelper.PermissionCallback {
                        override fun onDenied(code: Int) {
                            ToastUtils.showToast("权限不足，功能运行异常")
                            this@ReceiptSacnMultipleActivity.finish()
                        }

                        override fun onGranted() {
                            // The view is marked focusable and granted before enableView is called
                            // on it.
                            findViewById<TextJavaCamerView>(R.id.cameraview).setFocusable(true)
                            findViewById<TextJavaCamerView>(R.id.cameraview)
                                .setCameraPermissionGranted()
                            findViewById<TextJavaCamerView>(R.id.cameraview).enableView()
                        }
                    })
                super.onManagerConnected(status)
            }
        }
    }

    /**
     * Reads the quota, wires the buttons and schedules the capture button to appear. The capture
     * button only raises a flag; the frame is saved by the next onCameraFrame.
     */
    fun setupViews() {
        maxNumber = intent.getIntExtra("maxNumber",0)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_capture).setOnClickListener {
            capturePending = true
        }
        findViewById<ImageView>(R.id.iv_flash).setOnClickListener { toggleFlash() }

        // 7 秒后显示拍照按钮
        Observable.interval(0, 1, TimeUnit.SECONDS).take(7).subscribeOn(Schedulers.io()).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribe(object : Observer<Long> {
            // interval(0, 1) ticks at 0 s through 6 s and take(7) completes on the seventh tick,
            // so the capture button appears about six seconds after setup.
            override fun onComplete() {
                findViewById<ImageView>(R.id.iv_capture).setVisibility(View.VISIBLE)
            }

            override fun onSubscribe(disposable: Disposable) {

            }

            override fun onNext(t: Long) {

            }

            override fun onError(error: Throwable) {

            }

        })
    }



    /**
     * The frame listener is set before initOpenCv so it is in place when the preview starts; model
     * loading is requested and the recognition thread is started in the same pass.
     */
    fun initCamera() {
        findViewById<TextJavaCamerView>(R.id.cameraview).setCvCameraViewListener(object :
            org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2 {
            override fun onCameraViewStarted(width: Int, height: Int) {
            }

            override fun onCameraViewStopped() {
            }

            // Runs on the camera thread. The unrotated rgba is always returned for display, while
            // the rotated copy newMat is the one cropped, saved or recognised.
            override fun onCameraFrame(inputFrame: org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame?): Mat {
                frameCount += 1;
                val rgba = inputFrame?.rgba() ?: return Mat()

                val newMat = Mat()
                val orientation = resources.configuration.orientation
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Core.rotate(rgba, newMat, Core.ROTATE_90_CLOCKWISE)
                }

                // Only the first frame sets the crop, so later frames of any other size reuse it.
                if (cropRect == null) {
                    cropRect = BitmapUtils.getDisplayRect(findViewById<TextJavaCamerView>(R.id.cameraview), newMat)
                }
                // A pending capture wins over recognition for this frame; newMat then belongs to
                // saveCapture on the pool thread, which releases it, so it must not be released
                // here.
                if (capturePending) {
                    capturePending = false
                    AppExecutors.getInstance().fixedPool.execute(object : Runnable {
                        override fun run() {
                            saveCapture(newMat)
                        }
                    })
                    return rgba
                }
                if(modelReady){
                    // With frameCount at 10 or more and no frame in flight, this frame goes to
                    // recognition: the counter resets and newMat passes to the handler, which
                    // releases it.
                    if(frameCount>=10 &&  recognitionEnabled && recognitionHandler!=null){
                        frameCount=0
                        recognitionEnabled = false
                        val message = Message.obtain()
                        message.obj = newMat
                        recognitionHandler?.sendMessage(message)
                        return rgba
                    }
                }
                // Neither captured nor sent to recognition: nothing reads the rotated copy any more.
                newMat.release()

                return rgba
            }

        })
        initOpenCv()
        presenter.loadInvoiceModels("invoice_detect_sdk")
        startRecognitionThread()

    }

    /**
     * When the static loader succeeds the callback runs at once, so permissions and enableView
     * happen synchronously; otherwise the async loader calls it later. The dialog buttons call
     * this again to restart the preview after disableView.
     */
    private fun initOpenCv() {
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.11", applicationContext, openCvCallback)
        } else {
            openCvCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    /**
     * The flash is switched on only when a camera is open and its mode reads "off"; a missing
     * camera or any other mode takes the path that switches it off and shows the off icon.
     */
    fun toggleFlash() {
        val camera = findViewById<TextJavaCamerView>(R.id.cameraview).mCamera
            if (findViewById<TextJavaCamerView>(R.id.cameraview).mCamera != null) {
            val cameraParams = camera.getParameters()
            if (cameraParams.flashMode == "off") {
                findViewById<TextJavaCamerView>(R.id.cameraview).openFlash(true)
                // 闪光灯开启图标
                findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.photo_btn_flash_s)
                return
            }
        }
        findViewById<TextJavaCamerView>(R.id.cameraview).openFlash(false)
        // 闪光灯关闭图标
        findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.photo_btn_flash_n)
    }

    /**
     * Replies are kept by image path so they can arrive in any order and still be listed in
     * capture order.
     */
    private var resultList= arrayListOf<InvoiceResultBean2>()
    private var resultMap= HashMap<String,InvoiceResultBean2>()
    /**
     * Proceeds only when the user has ended the session and replies match both the path count and
     * the upload count. Example: 3 paths, 3 uploads, 2 replies waits; the third reply lets it post
     * a type 2 bean with the results and finish.
     */
    fun submitResultsIfComplete() {
        Logger.error("检查是否返回数据","isOver=${isOver} imgPathList.size=${imgPathList.size} successNumber=${successNumber} requestNetNumber=${requestNetNumber} 是否返回数据${isOver&&imgPathList.size<=successNumber&&requestNetNumber==successNumber}")
        if (!isOver || imgPathList.size > successNumber || requestNetNumber != successNumber) {
           return
        }
        // Cleared first so the list holds only this pass; paths with no stored reply are left out.
        resultList.clear()
        for(path in imgPathList){
            if(resultMap[path] !=null){
                resultList.add(resultMap[path]!!)
            }
        }
        Logger.error("采集到的报销数据为","长度为:${resultList.size}${Gson().toJson(resultList)}")
        dismissLoading()
        val eventBusBean= EventBusResultBean2()
        eventBusBean.dataList=resultList
        eventBusBean.type=2
        EventBus.getDefault().post(eventBusBean)
        finish()
    }

    /**
     * Runs from the dialog on the UI thread. The quota counts successful replies plus uploads
     * still pending: with maxNumber 3, successCount 2 and one upload unanswered, 2 + 1 reaches 3,
     * so the current image is not uploaded and the quota dialog is shown.
     */
    private fun processCapture() {
        // maxNumber is 0 when the extra is absent, so every capture then ends here without
        // uploading. Uploads still awaiting their reply count toward it as well.
        if(successCount+requestNetNumber-successNumber>=maxNumber){
            findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
            val builder = MsgDialog.Builder(this)
            builder.setTitle("剩余次数不足")
            builder.setMessage("无法继续识别")
            // Confirming ends the session; submission still waits if uploads are unanswered.
            builder.setYes("确定") {
                isOver = true  //已完成
                submitResultsIfComplete()//不要再识别了
            }
            builder.show()
        }else{
            // The path is recorded and the request counted before the upload starts, so a fast
            // reply is already matched in the counts.
            imgPathList.add(currentImgPath)
            Logger.error("当前保存的照片数据",imgPathList.toString())
            requestNetNumber++
            presenter.uploadImage(currentImgPath)
        }

    }

    /**
     * Called from worker threads, so all dialog work is posted to the UI thread; the preview stays
     * stopped until a button restarts it.
     */
    fun showCaptureDialog() {
        runOnUiThread(object : Runnable {
            override fun run() {
                findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
                savedCount += 1;
                val builder = MsgDialog.Builder(this@ReceiptSacnMultipleActivity)
                builder.setTitle("采集完成")
                builder.setMessage("当前第${savedCount}张")
                // Restarts the preview, then uploads the shot or shows the quota dialog.
                builder.setYes("下一张") {
                    initOpenCv()
                    processCapture()
                }
                // Drops the shot without uploading and restarts the preview; the next save
                // overwrites currentImgPath.
                builder.setCenter("重新采集") {
                    savedCount -= 1;
                    imgPathList.remove(currentImgPath)
                    initOpenCv()
                }
                // Marks the session over and uploads this last shot, so the results are posted
                // when its reply arrives, or from the quota dialog if the quota is used up.
                builder.setCancel("完成") {
                    //还有结果没有出来，开启loading
                    isOver = true   //已经完成
                    showLoadingDialog() //显示loading
                    processCapture()

                }
                builder.show()
            }
        })
    }

    /**
     * Accuracy changes are only logged.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Logger.error("精度发生变化","参数值为:${accuracy} ${sensor}")
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view is stopped and the camera released before the model session is closed.
        if (findViewById<TextJavaCamerView>(R.id.cameraview) != null) {
            findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
            findViewById<TextJavaCamerView>(R.id.cameraview).releaseCamera()
        }
        tensorflowUtils.closeSession()
        // Ends the recognition thread's loop, and with it the thread.
        recognitionHandler?.looper?.quitSafely()
    }

    /**
     * The orientation listener is removed while paused, and the flash icon is reset to the off
     * image.
     */
    override fun onPause() {
        super.onPause()
        if (sensorManager != null) {
            sensorManager!!.unregisterListener(this)
        }
        // 闪光灯关闭图标
        findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.photo_btn_flash_n)
    }

    /**
     * Registers the orientation sensor again on each resume, matching the unregister in onPause.
     */
    override fun onResume() {
        super.onResume()
        val orientationSensor = if (sensorManager != null) sensorManager!!.getDefaultSensor(
            Sensor.TYPE_ORIENTATION
        ) else null
        if (sensorManager != null) {
            sensorManager!!.registerListener(
                this,
                orientationSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
        }

    }

    /**
     * For TYPE_ORIENTATION, values[0] is azimuth and values[1] is pitch. Azimuth picks the angle:
     * 150 gives -90, 10 keeps the default 90. A pitch between -120 and -30, such as -60, forces 0
     * whatever the azimuth.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // 获取角度
        val degree = event.values
        if (System.currentTimeMillis() - lastSensorTime < 1000) {
            return
        }
        lastSensorTime = System.currentTimeMillis()
        val xDegree = degree.get(0)
        var rotation =90
        if (xDegree >= 45 && xDegree < 135) {
            rotation = 0
        } else if (xDegree >= 135 && xDegree < 225) {
            rotation = -90
        } else if (xDegree >= 225 && xDegree < 315) {
            rotation = 180
        }
        val zDegree = degree[1]
        if (zDegree > -120 && zDegree < -30) {
            rotation = 0
        }
        // Only a change animates: the flash icon turns from the old to the new angle over 500 ms
        // and fillAfter keeps it there, and the camera text angle is set to match.
        if (lastRotation != rotation) {
            val animation = RotateAnimation(
                lastRotation.toFloat(),
                rotation.toFloat(),
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
            )
            animation.fillAfter = true
            animation.duration = 500.toLong()
            animation.interpolator = LinearInterpolator()
            animation.repeatCount = 0
            findViewById<ImageView>(R.id.iv_flash).startAnimation(animation)
            findViewById<TextJavaCamerView>(R.id.cameraview).setTextAngle(rotation)
            lastRotation = rotation
        }

    }

    /**
     * The base title bar is hidden, then the views and the camera are set up in that order.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        mBaseBinding.titleView.visibility = View.GONE
        setupViews()
        initCamera()
    }

    fun startRecognitionThread() {
        // A thread of its own: its looper can't be prepared again once onDestroy quits it, so a
        // pool thread that ran it could never run a later screen's loop.
        Thread(object : Runnable {
            override fun run() {
                // The Handler binds to this thread's Looper, and loop() blocks, so this thread
                // stays given over to recognition. recognitionHandler is null until this
                // runs, which onCameraFrame checks.
                Looper.prepare()
                recognitionHandler = Handler(object : Handler.Callback {
                    override fun handleMessage(msg: Message): Boolean {
                        Logger.error("模型运行线程", "${Thread.currentThread().name}")
                        val frame = msg.obj as Mat
                        analyzeReceipt(frame)
                        frame.release()
                        // Set again after each frame, including frames that analyzeReceipt rejects
                        // early, so sampling resumes.
                        recognitionEnabled = true
                        return false
                    }
                })
                Looper.loop()
            }
        }).start()
    }

    /**
     * Runs on a pool thread. The rotated frame is cut to cropRect, copied into an ARGB bitmap,
     * both Mats are released and the bitmap is saved as a jpg named by the current millisecond
     * time before the dialog opens.
     */
    fun saveCapture(newMat: Mat) {
        findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
        Logger.error("截取区域为:","${cropRect.toString()} 宽${cropRect!!.width},高${cropRect!!.height}  相机返回数据为:${newMat.toString()}")
        val newBitmap = Bitmap.createBitmap(cropRect!!.width, cropRect!!.height, Bitmap.Config.ARGB_8888)
        val draft = Mat(newMat, cropRect)
        Utils.matToBitmap(draft, newBitmap)
        draft.release()
        newMat.release()
        currentImgPath = BitmapUtils.saveBitmap(newBitmap, System.currentTimeMillis().toString() + ".jpg")
        findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
        showCaptureDialog()
    }

    /**
     * Runs on the UI thread: any open session is closed before the model at the given path is
     * opened. A result of 0 or 1 enables recognition; any other result closes the screen.
     */
    fun loadModel(detectModelPath: String?) {
        runOnUiThread(object : Runnable {
            override fun run() {
                Logger.debug("倒计时", "开始倒计时开启模型")
                val modelPath= detectModelPath
                val modelFile = File(modelPath)
                val sessionCloseResult = tensorflowUtils.closeSession()
                val sessionOpenResult = tensorflowUtils.openSession(modelPath)
                Logger.debug(
                    "发票模型初始化",
                    "关闭结果 ${sessionCloseResult} 开启结果${sessionOpenResult}  文件是否存在${modelFile.exists()} 地址:${modelPath}"
                )
                if((sessionOpenResult==0 || sessionOpenResult==1)){
                    modelReady = true
                }else{
                    finish()
                }

            }
        })
    }

    /**
     * Runs on the recognition thread. A blurred crop is dropped silently; otherwise a 300×390
     * scaled copy is sent to the model as base64, and a reply that does not split into 9 comma
     * fields is ignored.
     */
    private fun analyzeReceipt(newMat: Mat) {
        val newBitmap = Bitmap.createBitmap(cropRect!!.width, cropRect!!.height, Bitmap.Config.ARGB_8888)
        val draft = Mat(newMat, cropRect)
        Utils.matToBitmap(draft, newBitmap)
        draft.release()
        val isBlurry = BitmapUtils().isBlurred(
            newBitmap
        )
        if (isBlurry) {
            Logger.debug("TAG", "报销图片模糊")
            return
        }
        val scaledBitmap = Bitmap.createScaledBitmap(newBitmap, 300, 390, true)
        val base64 = BitmapUtils.bitmapToBase64(scaledBitmap)
        val resultString = tensorflowUtils.runSession(base64, 8)
        Logger.debug("发票模型结果", resultString)
        val modelResult = resultString.split(",")
        if (modelResult.size != 9) {
            return
        }
        // Fields 1 to 8 are x,y pairs scaled by bitmap width and height; box width is field 3
        // minus field 1 and box height is field 6 minus field 2, both as fractions.
        val widthProportion = modelResult[3].toFloat() - modelResult[1].toFloat()
        val heightProportion = modelResult[6].toFloat() - modelResult[2].toFloat()
        // Compares the box in pixels: on a 600×800 crop, width 0.8 gives 480 and height 0.5 gives
        // 400, so it counts as horizontal.
        val isHorizontal =((modelResult[3].toFloat() - modelResult[1].toFloat()) * newBitmap.width >
                    (modelResult[6].toFloat() - modelResult[2].toFloat()) * newBitmap.height)
        // The area is the sum of two triangles, points 1-2-3 and 2-3-4.
        val totalArea = TriangleUtils.triangleArea(
            modelResult[1].toFloat() * newBitmap.width, modelResult[2].toFloat() * newBitmap.height,
            modelResult[3].toFloat() * newBitmap.width, modelResult[4].toFloat() * newBitmap.height,
            modelResult[5].toFloat() * newBitmap.width, modelResult[6].toFloat() * newBitmap.height
        ) + TriangleUtils.triangleArea(
            modelResult[3].toFloat() * newBitmap.width, modelResult[4].toFloat() * newBitmap.height,
            modelResult[5].toFloat() * newBitmap.width, modelResult[6].toFloat() * newBitmap.height,
            modelResult[7].toFloat() * newBitmap.width, modelResult[8].toFloat() * newBitmap.height
        )
        //横向发票
        if (isHorizontal) {
            // Checks run in order, each failing one showing a hint and returning: score at least
            // 0.9, then 0.95, width fraction up to about 0.83, height fraction up to about 0.67,
            // and area at least 0.3 / 1.8 of the crop. On 600×800 that area is 80000 px.
            if (modelResult[0].toFloat() >= 0.9) {
                if (modelResult[0].toFloat() >= 0.95) {
                    if (widthProportion * newBitmap.width * 1.2 <= newBitmap.width) {
                        if (heightProportion * newBitmap.height * 1.5 <= newBitmap.height) {
                            if (totalArea * 1.2 * 1.5 >= newBitmap.width * newBitmap.height * 0.3) {
                                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("完成")
                            } else {
                                //识别区域较小
                                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请靠近一些")
                                return
                            }
                        } else {
                            //识别高度大于区域高度1.5
                            findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请远离一些")
                            return
                        }
                    } else {
                        //识别宽度大于区域宽度1.2
                        findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请远离一些")
                        return
                    }
                } else {
                    //有发票部分
                    findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("请保持发票完整")
                    return
                }
            } else {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsg("未发现发票")
                return
            }
        } else {
            //竖排发票
            if (modelResult[0].toFloat() >= 0.9) {
               if (modelResult[0].toFloat() >= 0.95) {
                    if (widthProportion * newBitmap.width * 1.5 <= newBitmap.width) {
                        if (heightProportion * newBitmap.height * 1.2 <= newBitmap.height) {
                            if (totalArea * 1.2 * 1.5 >= newBitmap.width * newBitmap.height * 0.6) {
                                findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("完成")
                            } else {
                                //识别区域较小
                                findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("请靠近一些")
                                return
                            }
                        } else {
                            //识别高度大于区域高度1.2
                            findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("请远离一些")
                            return
                        }
                    } else {
                        //识别宽度大于区域宽度1.5
                        findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("请远离一些")
                        return
                    }
                } else {
                    //有发票部分
                    findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("请保持发票完整")
                    return
                }
            } else {
                findViewById<TextJavaCamerView>(R.id.cameraview).setMsgHorizontal("未发现发票")
                return
            }
        }

        // Reached only after 完成 is shown; the full crop, not the scaled copy, is saved and the
        // dialog opens with the preview stopped.
        currentImgPath = BitmapUtils.saveBitmap(newBitmap, System.currentTimeMillis().toString() + ".jpg")
        findViewById<TextJavaCamerView>(R.id.cameraview).disableView()
        showCaptureDialog()
    }

    /**
     * Each reply counts toward successNumber whatever its code; only 200 counts toward the quota.
     * A second reply for the same path replaces the stored one but is still counted.
     */
    fun onInvoiceResult(result: InvoiceResultBean2){
        if(result.code==200){
            successCount++;
        }
        successNumber+=1;
        resultMap[result.imgPath]=result
        submitResultsIfComplete()
    }


    override fun getExtraLayoutId(): Int {
        return R.layout.nview_receipt_scan_multiple
    }

}
