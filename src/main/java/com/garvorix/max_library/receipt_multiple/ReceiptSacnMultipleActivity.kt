/*
 * Runs a camera screen that collects several receipt pages and returns their recognition results
 * together. Each OpenCV camera frame is rotated and cropped. A frame is then either kept by a
 * manual capture on a pool thread, or passed one at a time to a TensorFlow check on a dedicated
 * looper thread, which keeps the frame once the detected receipt is complete and well sized. A
 * kept image is saved as a JPEG and a dialog offers next page, retake or done; every kept image
 * goes to the presenter for recognition, and results come back through onRecognized. Frames reach
 * the model only after startCountdown has opened the session and the model thread has created
 * handler. Once done is pressed and every capture has a result, the results are sent as JSON in
 * capture order and the screen closes.
 */
package com.garvorix.max_library.receipt_multiple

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
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import b.b.a.u.InvoicePresenter
import app.image.BitmapUtils
import app.image.TriangleUtils
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors
import app.ui.dialog.MsgDialog
import app.util.ToastUtils
import com.google.gson.Gson
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.view.TextJavaCamerView
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Rect
import java.io.File
import kotlinx.android.synthetic.main.activity_receipt_sacn.*
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

/**
 * Listens to the orientation sensor so the capture and flash controls turn with the device; the
 * listener is registered in onResume and removed in onPause.
 */
class ReceiptSacnMultipleActivity :
        BaseActivity<InvoicePresenter>(), SensorEventListener {
    /**
     * Only logs; accuracy changes never affect the rotation.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        Logger.debug("精度发生变化", "参数值为:${accuracy} ${sensor}")
    }


    val tag = "ReceiptSacnActivity"

    /**
     * Both values come from the intent in onCreate, and the screen closes if either is missing.
     */
    var token: String? = ""
    var deviceId: String? = ""
    /**
     * Path of the most recently saved image, overwritten by every capture or accepted frame; the
     * dialog buttons read it, so it always names the image the open dialog refers to.
     */
    var imagePath = ""
    val tensorflow = TensorflowUtils()
    /**
     * False while a frame is with the model thread, which sets it back to true after recognition,
     * so at most one frame waits there at a time.
     */
    var canSend = true
    /**
     * Kept images in capture order; tryFinish builds the result list in this order.
     */
    var imagePaths = ArrayList<String>()

    /**
     * Written by the capture button on the UI thread and read and cleared on the camera thread,
     * hence volatile; the next frame then goes to onCaptured instead of the model.
     */
    @Volatile
    var capturing = false
    /**
     * Frames since the last one sent to the model, reset on each send and logged as the
     * dropped-frame count.
     */
    var frameCount = 0
    /**
     * Computed once from the view and the first rotated frame and reused for every crop;
     * onCaptured and recognizeInvoice dereference it with !!.
     */
    var cropRegion: Rect? = null
    /**
     * Number of results received; tryFinish compares it with captureCount and with the size of
     * imagePaths.
     */
    @Volatile
    private var recognitionCount = 0
    /**
     * One-based page number shown in the dialog: raised when the dialog opens and lowered again by
     * retake.
     */
    var pageIndex = 0
    /**
     * Images handed to recognition by recordCurrentImage.
     */
    private var captureCount = 0

    /**
     * Set only by startCountdown after the session opens; until then no frame is sent to the
     * model.
     */
    private var modelReady: Boolean = false

    /**
     * Set by the done button; until then tryFinish does nothing, so earlier results just collect
     * in resultMap.
     */
    @Volatile
    private var isCollecting = false

    /**
     * Obtained in onCreate; null only if onCreate returned early, which the safe calls in onPause
     * and onResume allow for.
     */
    private var sensorManager: SensorManager? = null
    /**
     * Bound to the model thread's looper and null until that thread has created it.
     */
    var handler: Handler? = null
    /**
     * Angle last applied to the controls; the next rotation animation starts from it.
     */
    private var rotation = 0
    /**
     * Time of the last handled sensor event, used to act on at most one event per second.
     */
    private var lastSensorTime = 0L
    private var resultList = ArrayList<String>()
    /**
     * Recognition result per image path, since results can arrive in any order.
     */
    private var resultMap = HashMap<String, String>()
    /**
     * Used both by the async OpenCV load and directly by initModel. On success it asks for the
     * camera permission and enables the view only once that is granted, so frames never start
     * without it; a denial closes the screen.
     */
    private val initCallback = object : BaseLoaderCallback(this@ReceiptSacnMultipleActivity) {
        override fun onManagerConnected(code: Int) {
            if (LoaderCallbackInterface.SUCCESS == code) {
                requestPermissionsBase(
                        object : PermissionHelper.PermissionCallback {
                            override fun onDenied(state: Int) {
                                finish()
                            }

                            override fun onGranted() {
                                cameraview.setFocusable(true)
                                cameraview.setCameraPermissionGranted()
                                cameraview.enableView()
                            }
                        },
                        Manifest.permission.CAMERA
                )
            }
            // Called for every code, success included, after the permission request has been
            // started.
            super.onManagerConnected(code)
        }
    }

    /**
     * When the bundled OpenCV loads, the callback is run at once with SUCCESS; otherwise OpenCV is
     * loaded asynchronously at the given version. Called at start and after the next and retake
     * choices, which is how the camera comes back after disableView.
     */
    private fun initModel() {
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.11", applicationContext, initCallback)
        } else {
            initCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }


    /**
     * Returns right after finish when an extra is missing, so no click listeners or sensor manager
     * are set up in that case.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = intent.getStringExtra("token")
        deviceId = intent.getStringExtra("device_id")
        if (token == null || deviceId == null) {
            ToastUtils.showToast("Token或者设备id不能为空")
            finish()
            return
        }
        //        传感器管理者
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        iv_close.setOnClickListener { finish() }
        ll_capt.setOnClickListener { capturing = true }
        ll_flash.setOnClickListener { toggleFlash() }
        // The capture button is made visible only when the countdown reports that it has finished.
        startDonwTime(7F) { longTime, isFinish ->
            if (isFinish) {
                ll_capt.visibility = View.VISIBLE
            }
        }
    }


    /**
     * Stops and releases the camera, closes the TensorFlow session and quits the model thread's
     * looper; quitSafely still handles messages already due before the loop ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraview?.let {
            cameraview.disableView()
            cameraview.releaseCamera()
        }
        tensorflow.closeSession()
        handler?.looper?.quitSafely()
    }

    /**
     * Stops sensor updates and resets the flash button to its off look.
     */
    override fun onPause() {
        super.onPause()
        sensorManager?.unregisterListener(this)
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }




    /**
     * Registers for Sensor.TYPE_ORIENTATION at normal rate; the listener is removed again in
     * onPause.
     */
    override fun onResume() {
        super.onResume()

        //        获得默认的方向传感器
        val linearSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ORIENTATION)
        //        注册监听器
        sensorManager?.registerListener(
                this,
                linearSensor,
                SensorManager.SENSOR_DELAY_NORMAL

        )
    }




    /**
     * values[0] is the azimuth and values[1] the pitch. Events within one second of the last
     * handled one are ignored.
     */
    override fun onSensorChanged(orientationEvent: SensorEvent) {
        val values = orientationEvent.values;
        if (System.currentTimeMillis() - lastSensorTime < 1000) return;
        lastSensorTime = System.currentTimeMillis();
        var currentRotation = 90;
        // Azimuth bands map to control angles: for example 200 falls in 135..225 and gives -90,
        // while 10 or 330 fall to the default of 90.
        when {
            45 <= values[0] && values[0] < 135 -> currentRotation = -0;
            135 <= values[0] && values[0] < 225 -> currentRotation = -90;
            225 <= values[0] && values[0] < 315 -> currentRotation = 180;
            else -> currentRotation = 90;
        }
        // A pitch between -120 and -30 overrides the azimuth and gives 0, so azimuth 200 with
        // pitch -60 yields 0.
        if (values[1] > -120 && values[1] < -30) {
            currentRotation = 0;
        }
        // Animates only on a change, from the old angle to the new one over 500 ms; fillAfter
        // keeps the controls at the final angle, and the view's hint text is turned to match.
        if (rotation != currentRotation) {
            val rotateAnimation = RotateAnimation(rotation.toFloat(), currentRotation.toFloat(), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            rotateAnimation.fillAfter = true;
            rotateAnimation.duration = 500;
            rotateAnimation.interpolator = LinearInterpolator();
            rotateAnimation.repeatCount = 0;
            ll_capt.startAnimation(rotateAnimation);
            ll_flash.startAnimation(rotateAnimation);
            cameraview.setTextAngle(currentRotation);
            rotation = currentRotation;
        }

    }

    /**
     * Turns the flash on only when a camera exists and its flash mode is off; every other case, a
     * null camera included, falls through and turns it off.
     */
    fun toggleFlash() {
        if (cameraview.mCamera != null) {
            val mCamera = cameraview.mCamera
            val parameters = mCamera.parameters
            if (Camera.Parameters.FLASH_MODE_OFF == parameters.flashMode) {
                cameraview.setFlash(true);
                iv_flash.setImageResource(R.mipmap.mirorix_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
                return;
            }
        }
        cameraview.setFlash(false);
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))

    }

    /**
     * Finishes only after done was pressed and every capture has a result: with three pages,
     * imagePaths has size 3, captureCount is 3, and the screen closes when recognitionCount
     * reaches 3. Called from onRecognized.
     */
    fun tryFinish() {
        if (isCollecting && (imagePaths.size <= recognitionCount) && (captureCount == recognitionCount)) {
            resultList.clear()
            // Paths without a stored result are skipped, so the list can be shorter than
            // imagePaths.
            for (imagePath in imagePaths) {
                resultMap[imagePath]?.let { resultList.add(it) }
            }
            Logger.debug(
                    "采集到的连续识别数据为",
                    "长度为:${resultList.size}${Gson().toJson(resultList)}"
            )
            stopLoading()
            // With no listener set, nothing is delivered, but the screen still closes.
            GarvoRixMax.receiptMultipleLinstener?.onSuccess(Gson().toJson(resultList))
            finish()
        }
    }

    /**
     * Keeps the current image, counts it and starts its recognition; onRecognized is where a
     * result for the path is stored.
     */
    private fun recordCurrentImage() {
        imagePaths.add(imagePath)
        Logger.debug("当前保存的照片数据", imagePaths.toString())
        captureCount++
        p.recognize(imagePath)
    }

    /**
     * Callers run on the pool or model thread, so the dialog is built on the UI thread; the camera
     * stays off until a choice restarts it.
     */
    fun showCaptureDialog() {
        runOnUiThread {
            cameraview.disableView()
            pageIndex++
            MsgDialog.Builder(this@ReceiptSacnMultipleActivity).run {
                setTitle("采集完成")
                setMessage("当前第${pageIndex}张")
                // Keeps this image and restarts the camera for the next page.
                setYes("下一张") {
                    recordCurrentImage()
                    initModel()
                }
                // The image is not recorded, the page number is rolled back and the camera
                // restarts for another try.
                setCancel("重新采集") {
                    pageIndex--
                    imagePaths.remove(imagePath)
                    initModel()
                }
                // isCollecting is set before the image is recorded, so the tryFinish run by this
                // last image's result can complete; the camera is not restarted.
                setCenter("完成") {
                    isCollecting = true
                    showLoading()
                    recordCurrentImage()
                }
                show()
            }
        }
    }

    fun startModelThread() {
        // A thread of its own: its looper can't be prepared again once onDestroy quits it, so a
        // pool thread that ran it could never run a later screen's loop.
        Thread {
            // Gives this thread a looper, so the Handler dispatches here and not on the camera
            // thread. Frames are not sent while handler is still null.
            Looper.prepare()
            handler = Handler(Handler.Callback { msg ->
                Logger.debug("模型运行线程", "${Thread.currentThread().name}")
                // The camera thread gives up the Mat when it sends the message; it is released
                // here after recognition, and canSend is reset last so the next frame is not sent
                // until this one is fully handled.
                val mat = msg.obj as Mat
                recognizeInvoice(mat)
                mat.release()
                canSend = true
                false
            })
            Looper.loop()
        }.start()
    }


    override fun createPresenter(): InvoicePresenter = InvoicePresenter()
    override fun getLayoutId(): Int = R.layout.activity_receipt_sacn


    /**
     * Sets the frame listener before initModel can enable the camera, then loads the model through
     * the presenter and starts the model thread.
     */
    override fun initView(savedInstanceState: Bundle?) {
        cameraview.setCvCameraViewListener(object : CameraBridgeViewBase.CvCameraViewListener2 {
            override fun onCameraViewStarted(width: Int, height: Int) {
            }

            override fun onCameraViewStopped() {
            }

            // Runs on the camera thread for every preview frame.
            override fun onCameraFrame(frame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
                frameCount++
                frame?.let {
                    frame.rgba()?.let {
                        val rgb = Mat()
                        val configuration = resources.configuration
                        // In portrait the frame is turned 90° clockwise so rgb matches the
                        // portrait screen before the crop region is worked out.
                        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            Core.rotate(it, rgb, Core.ROTATE_90_CLOCKWISE)
                        }
                        if (cropRegion == null) {
                            cropRegion = BitmapUtils.getDisplayRect(
                                    cameraview,
                                    rgb
                            )
                        }
                        Logger.debug(
                                "相机返回数据线程",
                                "丢失帧数${frameCount} 是否可再次发送数据:${canSend}  线程名字:${Thread.currentThread().name}"
                        )
                        //                        用户点击拍照按钮
                        if (capturing) {
                            // Cleared at once so a click captures only one frame; onCaptured on
                            // the pool thread then owns and releases rgb.
                            capturing = false
                            AppExecutors.getInstance().fixedPool.execute {
                                onCaptured(rgb)
                            }
                        } else if (modelReady && (frameCount >= 1 && canSend && handler != null)) {
                            // Blocks further sends until the model thread sets canSend again; that
                            // thread releases the Mat.
                            frameCount = 0
                            canSend = false
                            val message = Message.obtain()
                            message.obj = rgb
                            handler?.sendMessage(message)
                        } else {
                            rgb.release()
                        }
                        // The camera frame is returned for display. The rgb copy goes to capture
                        // or to the model, else it is released.
                        return it
                    }
                }
                // A null frame yields an empty Mat.
                return Mat()
            }
        })
        initModel()
        p.loadModel("invoice_detect_sdk")
//        开启线程
        startModelThread()
    }

    /**
     * Crops the captured frame to cropRegion, frees the Mat, saves the crop under a timestamp name
     * and opens the page dialog with the camera stopped.
     */
    fun onCaptured(rgb: Mat) {
        cameraview.disableView()
        Logger.debug(
                "截取区域为:",
                "${cropRegion.toString()} 宽${cropRegion!!.width},高${cropRegion!!.height}  相机返回数据为:${rgb}"
        )
        val bitmap = Bitmap.createBitmap(cropRegion!!.width, cropRegion!!.height, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(Mat(rgb, cropRegion), bitmap)
        rgb.release()
        val imagName = System.currentTimeMillis().toString() + ".jpg"
        imagePath = BitmapUtils.saveBitmap(bitmap, imagName)
        cameraview.disableView()
        showCaptureDialog()
    }

    /**
     * Runs on the UI thread and reopens the session from invoice_detect.pb in the external cache
     * directory, closing any open one first. Open codes 0 and 1 count as success and set
     * modelReady; any other code closes the screen.
     */
    fun startCountdown(value: String) {
        runOnUiThread {
            Logger.info("倒计时", "开始倒计时开启模型")
            val modelPath = externalCacheDir?.absolutePath + File.separator + "invoice_detect.pb"
            val modelFile = File(modelPath)
            val colseCode = tensorflow.closeSession()
            val opencode = tensorflow.openSession(modelPath)
            Logger.info(
                    "发票模型初始化",
                    "关闭结果 $colseCode 开启结果$opencode  文件是否存在${modelFile.exists()} 地址:${modelPath}"
            )
            if (opencode != 1 && opencode != 0) {
                finish()
                return@runOnUiThread
            }
            modelReady = true
        }

    }

    /**
     * Crops the frame, scales it to 300x390 and runs the model on its Base64 form. The output must
     * split into nine comma-separated values; otherwise the method returns with no message.
     */
    private fun recognizeInvoice(rgb: Mat) {
        val bitmap = Bitmap.createBitmap(cropRegion!!.width, cropRegion!!.height, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(Mat(rgb, cropRegion), bitmap)
        val scaleBitmap = Bitmap.createScaledBitmap(bitmap, 300, 390, true)

        val base64 = BitmapUtils.bitmapToBase64(scaleBitmap)
        val runSession = tensorflow.runSession(base64, 8)
        Logger.info("发票模型结果", runSession)
        val results = runSession.split(",")
        if (results.size != 9) return
        // Values 1 to 8 are scaled by the crop width and height as x,y pairs of four points;
        // rateWidth is the x span from the first to the second point and rateHeight the y span
        // from the first to the third, as fractions.
        val rateWidth = results[3].toFloat() - results[1].toFloat()
        val rateHeight = results[6].toFloat() - results[2].toFloat()
        // Positive when the detected span is wider than tall in pixels: on a 600x800 crop, 0.7 and
        // 0.4 give 420 - 320 = 100, so the first branch is taken.
        val detectRatio12 = rateWidth * bitmap.width - rateHeight * bitmap.height
        // Area of the detected shape in crop pixels, as the sum of the triangles (p1,p2,p3) and
        // (p2,p3,p4).
        val areaSum = TriangleUtils.triangleArea(
                results[1].toFloat() * bitmap.width,
                results[2].toFloat() * bitmap.height,
                results[3].toFloat() * bitmap.width,
                results[4].toFloat() * bitmap.height,
                results[5].toFloat() * bitmap.width,
                results[6].toFloat() * bitmap.height
        ) + TriangleUtils.triangleArea(
                results[3].toFloat() * bitmap.width,
                results[4].toFloat() * bitmap.height,
                results[5].toFloat() * bitmap.width,
                results[6].toFloat() * bitmap.height,
                results[7].toFloat() * bitmap.width,
                results[8].toFloat() * bitmap.height
        )
        val isHeightScreen = detectRatio12 > 0
        // The first value below 0.9 gives the first message and below 0.95 the second; only at
        // 0.95 or more are size checks made. Messages go through setMsg here and setMsgHorizontal
        // in the other branch.
        if (isHeightScreen) {
//            竖屏
            if (results[0].toFloat() < 0.9) {
                cameraview.setMsg("未发现发票")
                return
            } else if (results[0].toFloat() < 0.95) {
                cameraview.setMsg("请保持发票完整")
                return
            }
            // With the 600x800 example, 420*1.2 = 504 ≤ 600 and 320*1.5 = 480 ≤ 800 pass, and the
            // area must reach 600*800*0.3/1.8 = 80,000 px², one sixth of the crop.
            if ((rateWidth * bitmap.width) * 1.2 > bitmap.width) {
                cameraview.setMsg("请远离一些")
                return
            } else if ((rateHeight * bitmap.height) * 1.5 > bitmap.height) {
                cameraview.setMsg("请远离一些")
                return
            } else if (areaSum * 1.2 * 1.5 < bitmap.width * bitmap.height * 0.3) {
                cameraview.setMsg("请靠近一些")
                return
            }
            cameraview.setMsg("完成")

        } else {
            if (results[0].toFloat() < 0.9) {
                cameraview.setMsgHorizontal("未发现发票")
                return
            } else if (results[0].toFloat() < 0.95) {
                cameraview.setMsgHorizontal("请保持发票完整")
                return
            }
            // The factors swap here, and the 0.6 limit needs an area of at least a third of the
            // crop (0.6/1.8).
            if ((rateWidth * bitmap.width) * 1.5 > bitmap.width) {
                cameraview.setMsgHorizontal("请远离一些")
                return
            } else if ((rateHeight * bitmap.height) * 1.2 > bitmap.height) {
                cameraview.setMsgHorizontal("请远离一些")
                return
            } else if (areaSum * 1.2 * 1.5 < bitmap.width * bitmap.height * 0.6) {
                cameraview.setMsgHorizontal("请靠近一些")
                return
            }
            cameraview.setMsgHorizontal("完成")
        }
        // Reached only after every check passes: the unscaled crop is saved, the camera stops and
        // the page dialog opens, as for a manual capture.
        val imagName = System.currentTimeMillis().toString() + ".jpg"
        imagePath = BitmapUtils.saveBitmap(bitmap, imagName)
        cameraview.disableView()
        showCaptureDialog()
    }

    /*
       记录一张图片的识别结果
    */
    fun onRecognized(imagePath: String, result: String) {
        // Each call counts, even a second result for a path already in resultMap, which replaces
        // the first; tryFinish then checks whether all pages are done.
        recognitionCount++
        resultMap[imagePath] = result
        tryFinish()
    }






}
