/*
 * Shows a live camera preview, checks sampled frames for a vehicle licence card with two
 * TensorFlow models, and then either uploads the accepted picture or returns a JSON result through
 * a callback held on GarvoRixMax. Once camera permission is granted, OpenCV is loaded, and its
 * success callback enables the camera view. From then on, onCameraFrame rotates frames in portrait
 * and picks every tenth frame or a manual capture. It sends a clone of that frame to detectCard on
 * a pool thread. detectCard runs the detection model on a 400x280 crop and shows guidance messages
 * about confidence, size and corner margins. It then switches to the classification model and
 * branches on the class index. The camera thread, pool threads and UI clicks share frameCount,
 * processing, capturing, cropRect and saveCount.
 */
package com.garvorix.max_library.driving

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.view.TextJavaCamerView
import java.io.File
import org.opencv.android.CameraBridgeViewBase.CvCameraViewFrame
import org.opencv.android.CameraBridgeViewBase.CvCameraViewListener2
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import sdk.internal.core.presenter.DrivingPresenter
import common.app.core.utils.ScanAnimationUtils
import app.image.BitmapUtils
import sdk.base.core.util.DialogUtils
import app.image.TriangleUtils
import b.b.a.v.UploadHelper
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors
import sdk.core.app.widget.dialog.ExampleDialog
import org.opencv.core.Rect
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader

class CarDrivingActivity : BaseActivity<DrivingPresenter>() {
    /**
     * Counts frames since the last sampled one and is reset to zero whenever a frame is sent for
     * detection.
     */
    var frameCount = 0
    val tag = "DrivingActivity"
    lateinit var tensorflowUtils: TensorflowUtils // 本地模型加载
    /**
     * Set at the start of each detectCard run and cleared in its finally block. The camera thread
     * reads it so it does not sample while a run is in flight; manual captures do not check it.
     */
    @Volatile
    var processing = false // 防重复处理
    /**
     * Computed from the first frame and reused by every detection crop after that.
     */
    var cropRect: Rect? = null // 裁剪区域
    private var scanAnimation: Animation? = null// 定义动画
    /**
     * Set by the capture button on the UI thread and cleared by the next camera frame, which sends
     * that one frame for detection.
     */
    var capturing = false // 手动拍摄标志
    /**
     * Counts saved bad samples. saveBadSample stops at one, and a failed upload lowers the count
     * again.
     */
    @Volatile
    var saveCount = 0

    /**
     * On SUCCESS, the camera view is made focusable, told that permission is granted and enabled,
     * which starts frame delivery to cameraListener. The base class call runs for every status.
     */
    private val openCvCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            if (status == LoaderCallbackInterface.SUCCESS) {
                findViewById<TextJavaCamerView>(R.id.cameraview).isFocusable = true
                findViewById<TextJavaCamerView>(R.id.cameraview).setCameraPermissionGranted()
                findViewById<TextJavaCamerView>(R.id.cameraview).enableView()
            }
            super.onManagerConnected(status)
        }
    }

    private val cameraListener: CvCameraViewListener2 = object : CvCameraViewListener2 {
        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        // Returns the unmodified RGBA frame for display, while detection works on a rotated copy.
        // A null frame yields an empty Mat.
        override fun onCameraFrame(inputFrame: CvCameraViewFrame?): Mat {
            frameCount++
            inputFrame?.rgba()?.let { original ->
                val rotated = Mat()
                // In portrait, the frame is turned 90 degrees clockwise so that crops line up with
                // the on-screen layout.
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Core.rotate(original, rotated, Core.ROTATE_90_CLOCKWISE)
                }
                if (cropRect == null) {
                    cropRect = BitmapUtils.getCenterPreviewRect(findViewById(R.id.cameraview), findViewById(R.id.ll_content), rotated)
                }
                // The flag is cleared first so that only this one frame is sent. detectCard
                // releases the clone.
                if (capturing) {
                    capturing = false
                    val captured = rotated.clone()
                    AppExecutors.getInstance().fixedPool.execute {
                        detectCard(captured)
                    }
                }
                // Roughly every 10th frame, and only while no run is in progress, a clone goes to
                // the IO thread. The clone is taken here, so rotated can be released below, and is
                // released there in detectCard.
                if (frameCount >= 10 && !processing) {
                    frameCount = 0
                    val captured = rotated.clone()
                    AppExecutors.getInstance().fixedPool.execute {
                        detectCard(captured)
                    }
                }
                // Only the rotated copy is freed here, because each clone sent to the pool belongs
                // to detectCard.
                rotated.release()
                return original
            }
            return Mat()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_driving
    }

    override fun createPresenter(): DrivingPresenter {
        return DrivingPresenter()
    }

    /**
     * Permission is requested first, because the camera view is enabled only after permission and
     * OpenCV loading both succeed.
     */
    override fun initView(savedInstanceState: Bundle?) {
        requestCameraPermissions()

        scanAnimation = ScanAnimationUtils.startScanAnimation(findViewById(R.id.iv_scan_line), 4000)
        // The button only raises a flag; the actual capture happens on the next camera frame.
        findViewById<Button>(R.id.btn_capt).setOnClickListener { capturing = true }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_example).setOnClickListener { ExampleDialog(context).apply { setImage(R.drawable.garvorix_car_driving_ex);show() } }


        findViewById<TextJavaCamerView>(R.id.cameraview).setCvCameraViewListener(cameraListener)

        p.initSdk("vehicle_ocr_sdk")

    }


    /*
    * 申请权限
    * */
    private fun requestCameraPermissions() {
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                // initDebug tries the bundled OpenCV libraries. If that fails, the async loader is
                // asked for version 3.4.11. Both paths end in openCvCallback.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, openCvCallback)
                } else {
                    openCvCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            override fun onDenied(state: Int) {
                finish()
            }
        }, Manifest.permission.CAMERA)
    }

    /**
     * On a pool thread, creates the TensorFlow helper if needed, then opens the detection model
     * from the external cache directory and logs the result of opening it.
     */
    fun loadModel() {
        AppExecutors.getInstance().fixedPool.execute {
            if (!::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            val modelPath = externalCacheDir?.absolutePath + File.separator + "vehicle_detect.pb"
            Logger.info("行驶证模型文件", "初始化结果为: " + tensorflowUtils.openSession(modelPath) + "  地址:" + modelPath)
        }
    }


    /**
     * 行驶证检测与类型识别流程
     * @param mat 相机捕获的 mat 对象
     */
    private fun detectCard(mat: Mat) {
        // Runs on a pool thread and owns mat. Every exit, including each early return, passes
        // through the finally block, which closes the session, clears processing and releases mat.
        processing = true
        try {
            // When no helper exists yet, this call only creates it and returns without detecting.
            // Later sampled frames do the work.
            if (!::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
                return
            }
            // 打开第一个模型
            val openSession = tensorflowUtils.openSession(externalCacheDir?.absolutePath + File.separator + "vehicle_detect.pb")
            Logger.info(tag, "第一个模型(行驶证检测)加载结果为:$openSession")

            //裁剪图片
            val mat2 = Mat(mat, cropRect)

            // 将 Mat 转换为 Bitmap
            val bitmap = Bitmap.createBitmap(mat2.cols(), mat2.rows(), Bitmap.Config.ARGB_8888)
            // The crop shares memory with mat, so it is copied into the Bitmap before it is
            // released.
            Utils.matToBitmap(mat2, bitmap)
            mat2.release()

            // 预处理：缩放到 400x280 并转为 base64
            val resizedBitmap = Bitmap.createScaledBitmap(bitmap, 400, 280, true)
            // Both models receive this same 400x280 Base64 image.
            val base64Image = BitmapUtils.bitmapToBase64(resizedBitmap)

            // 第一个模型计算
            val result = tensorflowUtils.runSession(base64Image, 4)
            // 返回结果为字符串格式（用逗号分隔）
            val split = result.split(",")
            Logger.info(tag, "第一个模型返回的数据为:,$split")

            // The detection output must hold nine comma-separated values: a confidence, then four
            // normalised x,y corner pairs.
            if (split.size != 9) {
                findViewById<TextJavaCamerView>(R.id.cameraview).msg = "未检测到证件"
                Logger.info(tag, "返回数据长度不够认为图片不规范,或者错误")
                return
            }

            // Confidence below 0.8 means no card, values below 0.99 ask the user to hold steady,
            // and only 0.99 or more goes on. For example, 0.85 also saves a bad sample, 0.95 only
            // shows the message, and 0.995 continues.
            if (split[0].toFloat() < 0.8) {
                findViewById<TextJavaCamerView>(R.id.cameraview).msg = "未发现证件"
                return
            }
            if (split[0].toFloat() < 0.99) {
                if (split[0].toFloat() < 0.9 && split[0].toFloat() > 0.8) {
                    //行程证作为坏例
                    saveBadSample(mat)
                }
                findViewById<TextJavaCamerView>(R.id.cameraview).msg = "请保持平稳"
                return
            }
            //面积占比
            var area = (TriangleUtils.triangleArea(split[1].toFloat() * 400f, split[2].toFloat() * 280f, split[5].toFloat() * 400, split[6].toFloat() * 280, split[7].toFloat() * 400, split[8].toFloat() * 280)
                    + TriangleUtils.triangleArea(split[1].toFloat() * 400, split[2].toFloat() * 280, split[3].toFloat() * 400, split[4].toFloat() * 280, split[7].toFloat() * 400, split[8].toFloat() * 280)) / (280 * 400)

            // The area uses corners A (values 1,2), B (3,4), C (5,6) and D (7,8), scaled to
            // 400x280. Triangles A-C-D and A-B-D split the quadrilateral along its A-D diagonal,
            // and their sum is divided by 112000. If triangleArea returns a triangle's area,
            // corners at 0.1 and 0.9 give 320x224 = 71680, so the ratio is 0.64.
            Logger.info(tag, "面积为$area")

            // Only a ratio from 0.55 to 0.80 passes. A larger ratio asks the user to move away,
            // and a smaller one asks them to come closer.
            if (area > 0.80) {
                Logger.log(tag, "图片面积占比不足$area", 'w')
                findViewById<TextJavaCamerView>(R.id.cameraview).msg = "请远离一点"
                return
            }
            if (area < 0.55) {
                Logger.log(tag, "图片面积占比不足$area", 'w')
                findViewById<TextJavaCamerView>(R.id.cameraview).msg = "请靠近一点"
                return
            }

            // Every corner must keep a margin from the frame edges: A and C need x of at least 20,
            // B and D need x of at most 380, A and B need y of at least 10, and C and D need y of
            // at most 270.
            if (split[1].toFloat() * 400 < 20 || split[3].toFloat() * 400 > 380 || split[5].toFloat() * 400 < 20 || split[7].toFloat() * 400 > 380
                || split[2].toFloat() * 280 < 10 || split[4].toFloat() * 280 < 10 || split[6].toFloat() * 280 > 270 || split[8].toFloat() * 280 > 270) {
                Logger.log(tag, "图片不完整有缺角", 'w')
                findViewById<TextJavaCamerView>(R.id.cameraview).msg = "请将行驶证全部放入框内"
                return
            }

            // The detection session is closed before the classification model is opened on the
            // same helper.
            val closeSession = tensorflowUtils.closeSession()
            val openSession1 = tensorflowUtils.openSession(externalCacheDir?.absolutePath + File.separator + "vehicle_which.pb")//打开第二个模型
            Logger.info(tag, "第二个模型(类型检测)开启结果为 $openSession1 面积为:$area 第一个模型关闭结果为 $closeSession")

            val result1 = tensorflowUtils.runSession(base64Image, 7)
            Logger.info(tag, "第二个模型运行结果为 $result1")
            val split1 = result1.split(",")
            // The classification output must hold four scores. Any other count ends the run
            // without a message.
            if (split1.size != 4) return
            // The first score above 0.999 picks the class. If no score passes, an unknown-type
            // message is shown.
            val maxIndex = split1.indexOfFirst { it -> it.toFloat() > 0.999 }

            if (maxIndex == -1) {
                findViewById<TextJavaCamerView>(R.id.cameraview).msg = "未知类型"
                return
            }

            // The camera is stopped here so that no more frames are sampled while the result is
            // handled.
            findViewById<TextJavaCamerView>(R.id.cameraview).disableView()

            //裁剪图片
            val mat1 = Mat(mat, BitmapUtils.getCenterPreviewRect(findViewById(R.id.cameraview), findViewById(R.id.ll_content_aplea), mat))
            // 将 Mat 转换为 Bitmap
            val bitmap1 = Bitmap.createBitmap(mat1.cols(), mat1.rows(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(mat1, bitmap1)
            mat1.release()
            // This crop uses the ll_content_aplea bounds instead of cropRect, and the file is
            // named after the current time in milliseconds.
            val saveBitmap = BitmapUtils.saveBitmap(bitmap1, System.currentTimeMillis().toString() + ".jpg")

            var type = ""

            // Classes 0 and 1 set the upload type to face or back. Classes 2 and 3 finish at once
            // on the UI thread with JSON that holds a fixed label and the saved path.
            when (maxIndex) {
                0 -> {
                    type = "face"
                }
                1 -> {
                    type = "back"
                }
                2 -> {
                    runOnUiThread { finishWithResult("{\"config_str\":\"车子\",\"imgPath\":\"${saveBitmap}\"}") }
                    return
                }
                3 -> {
                    runOnUiThread { finishWithResult("{\"config_str\":\"白面\",\"imgPath\":\"${saveBitmap}\"}") }
                    return
                }
            }

            // Reached only for classes 0 and 1.
            p.uploadImage(saveBitmap, type)
        } finally {
            tensorflowUtils.closeSession()
            processing = false
            mat.release()
        }
    }

    /**
     * Hands the JSON to the carDriving callback if one is set, then closes the screen.
     */
    fun finishWithResult(jsonData: String) {
        GarvoRixMax.carDriving?.onSuccess(jsonData)
        finish()
    }

    /**
     * Confirm and cancel both close the screen, while retry runs the permission and OpenCV
     * start-up again.
     */
    fun showError(errorString: String) {
        DialogUtils.showDialog(context, "错误", errorString, object : DialogUtils.DialogCallback {
            override fun onConfirm() {
                finish()
            }

            override fun onCancel() {
                finish()
            }

            override fun onRetry() {
                requestCameraPermissions()
            }
        })
    }

    /**
     * Stops the camera view and the scan-line animation when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        findViewById<TextJavaCamerView>(R.id.cameraview)?.disableView()
        scanAnimation?.cancel()
        Logger.log(tag, "页面销毁", 'w')
    }

    /**
     * 保存难例
     */
    private fun saveBadSample(mat: Mat) {
        // Only one bad sample is saved while saveCount stays at one. Every save uses the same
        // fixed file name.
        if (saveCount >= 1) return
        saveCount++
        //裁剪图片
        val mat1 = Mat(mat, BitmapUtils.getCenterPreviewRect(findViewById(R.id.cameraview), findViewById(R.id.ll_content_aplea), mat))
        // 将 Mat 转换为 Bitmap
        val bitmap1 = Bitmap.createBitmap(mat1.cols(), mat1.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat1, bitmap1)
        mat1.release()
        val saveBitmap = BitmapUtils.saveBitmap(bitmap1, "car_driving_bad" + ".jpg")

        // The callback is a Kotlin function object whose invoke forwards to onResult. On a failed
        // upload, onResult lowers saveCount by one so that a later frame in the 0.8 to 0.9 band
        // can save again.
        UploadHelper
                .upload(File(saveBitmap), "carDriving", object : ((Boolean) -> Unit) {
                    fun onResult(isSuccess: Boolean) {
                        if (!isSuccess) {
                            // 失败时回退计数，判断依据为回退前的值
                            val previous = saveCount--
                            saveCount = if (previous < 0) 0 else saveCount
                        }
                    }

                    override fun invoke(result: Boolean) {
                        onResult(result)
                    }
                })
    }
}
