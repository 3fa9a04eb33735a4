/*
 * Runs a camera screen that checks the four corners of each preview frame with a TensorFlow model.
 * Once all four pass, or the user taps capture, it crops the frame, saves it as a JPEG and sends
 * it to the presenter for recognition. Granted permissions load OpenCV and enable the camera view.
 * initView asks the presenter for the "vrc_ocr" model, and loadModel opens the session on a pool
 * thread and sets ocrRunning. onCameraFrame gates each frame on the animation, a capture request,
 * ocrRunning, matchCount and ocrEnabled, then passes a clone to recognize on a pool thread.
 * recognizeResult or showError reports to GarvoRixMax.mVRC and closes the screen.
 */
package com.garvorix.max_library.carverify

import android.Manifest
import android.animation.AnimatorSet
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Rect
import kotlinx.android.synthetic.main.activity_car_id_scan.*
import org.opencv.android.CameraBridgeViewBase
import org.opencv.core.Core
import org.opencv.core.Mat
import sdk.core.app.presenter.CarIdScanPresenter
import sdk.core.app.presenter.Data
import app.image.BitmapUtils
import sdk.base.core.util.DialogUtils
import app.util.Logger
import b.b.a.v.UploadHelper
import app.util.PermissionHelper
import app.util.AppExecutors
import sdk.core.app.widget.dialog.ExampleDialog
import java.io.File

class CarIdScanActivity : BaseActivity<CarIdScanPresenter>() {    //定义加载模型必要的资源，包括视图、动画设置、帧数据的设置等

    /**
     * Each of badCount0 to badCount3 counts failed patches already saved and uploaded for one
     * corner. Once a corner's count is 1, a later failure there ends the run without another
     * upload.
     */
    @Volatile
    private var badCount0: Int = 0

    @Volatile
    private var badCount1: Int = 0

    @Volatile
    private var badCount2: Int = 0

    @Volatile
    private var badCount3: Int = 0

    /**
     * Counts frames seen while ocrRunning is true. Frames 1 to 3 are skipped and the 4th queues a
     * run, because recognize sets the count back to 0.
     */
    @Volatile
    var matchCount = 0
    /**
     * Set true only by loadModel after openSession. Until then every frame is returned untouched.
     */
    var ocrRunning = false
    /**
     * Set by the capture button on the UI thread and read and cleared by the next camera frame, so
     * one tap captures one frame.
     */
    var captureRequested = false
    /**
     * While this is non-null and running, frames are not processed. Only this class can assign it.
     */
    var animatorSet: AnimatorSet? = null
        private set

    // 模型推理工具
    lateinit var tensorflowUtils: TensorflowUtils

    /**
     * rect1 to rect4 are the corner squares inside saveRect, computed once by cropRegions.
     */
    private lateinit var rect1: Rect
    private lateinit var rect2: Rect
    private lateinit var rect3: Rect
    private lateinit var rect4: Rect
    /**
     * The area of the frame that matches the preview. It is computed on first use by saveCapture
     * or cropRegions and then reused.
     */
    private lateinit var saveRect: Rect

    private val tag: String = "CarIdScanActivity=="
    /**
     * Stays empty until loadModel's pool task runs. While it is empty, recognize only resets
     * matchCount.
     */
    var modelCode = ""
    /**
     * Path of the last saved crop. recognizeResult attaches it to the result.
     */
    private var savedImagePath = ""

    /**
     * Cleared when a recognition task is queued and set again when that task ends, so this
     * listener has at most one task pending at a time.
     */
    @Volatile
    var ocrEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        //页面保持常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        // Granting the permissions starts the chain that loads OpenCV and enables the camera view.
        requestCameraPermission()
    }

    override fun onDestroy() {
        //释放相机
        super.onDestroy()
        if (cameraview != null) {
            cameraview.disableView()
            cameraview.releaseCamera()
        }

        // 释放模型资源
        if (::tensorflowUtils.isInitialized) {
            // Closed only if loadModel ever created the utils.
            val closeSession = tensorflowUtils.closeSession()
            Logger.info(tag, "释放模型资源${closeSession}")
        }
    }

    // 初始化摄像头状态监听（成功/失败）
    private val openCvCallback = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            // Only the success status enables the camera. Any other status does nothing here and
            // leaves the view disabled.
            if (status == LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status)
                cameraview.isFocusable = true
                cameraview.setCameraPermissionGranted()
                cameraview.enableView()
            }
        }
    }

    // 相机数据获取，最主要的就是这个接口
    private val cameraViewListener: CameraBridgeViewBase.CvCameraViewListener2 = object : CameraBridgeViewBase.CvCameraViewListener2 {
        override fun onCameraViewStopped() {
        }

        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        // 主要的图像帧获取操作在这里
        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            // A null frame yields an empty Mat for the preview.
            val sourceOrgMat = inputFrame?.rgba() ?: return Mat();
            // 把camera回调的视频数据的图片格式默认是横版的，需要旋转，转成竖版。
            val targetOrgMat = Mat();
            // 获取手机方向
            val configuration = resources.configuration;
            // 如果是竖屏
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // 需要进行图像旋转
                Core.rotate(sourceOrgMat, targetOrgMat, Core.ROTATE_90_CLOCKWISE)
            }
            // Only image is rotated. The preview always shows sourceOrgMat, so the rotation
            // affects only what is processed.
            var image = targetOrgMat

            if (animatorSet != null && animatorSet!!.isRunning) {
                // 显示模拟动画执行中，不进行处理
                image.release()
                return sourceOrgMat;
            }
            if (captureRequested) {
                // The flag is cleared on the camera thread before posting, so frames that arrive
                // before the UI task runs do not capture again.
                captureRequested = false
                runOnUiThread {
                    val capturedMat = image.clone()
                    image.release()
                    saveCapture(capturedMat)
                }
                return sourceOrgMat
            }
            if (!ocrRunning) {
                image.release()
                return sourceOrgMat
            }
            // Example: with ocrEnabled true, frames 1 to 3 return early and frame 4 queues
            // recognition.
            matchCount++
            if (matchCount < 4 || !ocrEnabled) {
                image.release()
                return sourceOrgMat
            }
            // Recognition runs off the camera thread. Each run clones the frame first. The flag is
            // cleared here, before queuing, so frames arriving before the task starts queue no more.
            ocrEnabled = false
            AppExecutors.getInstance().fixedPool.execute {
                val capturedMat = image.clone()
                image.release()
                recognize(capturedMat)
                ocrEnabled = true
            }

            return sourceOrgMat;
        }
    };

    override fun getLayoutId(): Int {
        return R.layout.activity_car_id_scan
    }

    /**
     * Wires close, capture and example buttons, attaches the frame listener, then asks the
     * presenter for the "vrc_ocr" model.
     */
    override fun initView(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.img_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        findViewById<Button>(R.id.tv_capture).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                captureRequested = true
            }
        })
        findViewById<TextView>(R.id.tv_example).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val exampleDialog = ExampleDialog(context)
                exampleDialog.setImage(R.drawable.garvorix_car_ocr_ex)
                exampleDialog.show()
            }
        })
        cameraview.setCvCameraViewListener(cameraViewListener);

        p?.requestModel("vrc_ocr")
    }

    override fun createPresenter(): CarIdScanPresenter {
        return CarIdScanPresenter()
    }

    /**
     * If the permissions are denied the screen closes. showError's retry calls this again to
     * restart the camera chain.
     */
    private fun requestCameraPermission() {
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {
            override fun onDenied(state: Int) {
                finish()
            }

            override fun onGranted() {
                // When OpenCVLoader.initDebug() is already true, the listener is called directly with 0, the same
                // status the success path handles.
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", this@CarIdScanActivity.applicationContext, openCvCallback)
                } else {
                    openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }
        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Called from the UI thread after a capture tap, or from a pool thread when all four corners
     * pass. The view changes are therefore posted with runOnUiThread.
     */
    private fun saveCapture(frame: Mat) {
        // The preview rectangle is computed once and reused, so later frames must keep the same
        // size. saveRect.width and saveRect.height set the bitmap width and height.
        if (!::saveRect.isInitialized) {
            saveRect = BitmapUtils.getDisplayRect(cameraview, frame)
        }
        // The bitmap takes saveRect's size, so the crop below fits it exactly.
        val bitmap = Bitmap.createBitmap(saveRect.width, saveRect.height, Bitmap.Config.ARGB_8888)
        // 直接在Mat上切图，再转Bitmap
        val cropped = Mat(frame, saveRect)
        org.opencv.android.Utils.matToBitmap(cropped, bitmap)
        savedImagePath = BitmapUtils.saveBitmap(bitmap, "${System.currentTimeMillis()}.jpg")
        runOnUiThread {
            findViewById<ImageView>(R.id.img_carinfo).setImageBitmap(bitmap)
            cameraview.disableView()
        }
        cropRegions(frame)
        showLoading()
        // showLoading stays on until the presenter's answer reaches recognizeResult or showError.
        p?.recognizeImage("vrc_ocr_sdk", GarvoRixMax.platformNo, File(savedImagePath), "0")
    }

    /**
     * Returns four cropSeeSize squares at the corners of saveRect, in the order top-left,
     * top-right, bottom-left, bottom-right. recognize maps indices 0 to 3 to corners in that same
     * order. Each Mat(mat, rect) is an OpenCV region that shares pixels with mat.
     */
    fun cropRegions(mat: Mat): List<Mat> {
        Logger.debug(tag, "数据的大小为:w=" + mat.cols() + " h=" + mat.rows())
        Logger.debug(tag, "显示的大小为:w=" + cameraview.width + " h=" + cameraview.height)

        val croppedMatList = ArrayList<Mat>()
        if (!::rect1.isInitialized || !::rect2.isInitialized || !::rect3.isInitialized || !::rect4.isInitialized) {
            Logger.info(tag, "初始化完成")
            // This is 60dp in pixels. Example: at density 3 it is 180. With saveRect (10, 20, 600,
            // 400), rect2 starts at x 430, y 20, rect3 at x 10, y 240, and rect4 at x 430, y 240.
            val cropSeeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics).toInt()
            if (!::saveRect.isInitialized) {
                saveRect = BitmapUtils.getDisplayRect(cameraview, mat)
            }
            val startX2 = saveRect.x + saveRect.width - cropSeeSize
            val startY2 = saveRect.y + saveRect.height - cropSeeSize

            val startX3 = saveRect.x + saveRect.width - cropSeeSize

            rect1 = Rect(saveRect.x, saveRect.y, cropSeeSize, cropSeeSize)
            rect2 = Rect(startX2, saveRect.y, cropSeeSize, cropSeeSize)
            rect3 = Rect(saveRect.x, startY2, cropSeeSize, cropSeeSize)
            rect4 = Rect(startX3, saveRect.y + saveRect.height - cropSeeSize, cropSeeSize, cropSeeSize)
        }

        // 直接在Mat上切出四个角
        val temp1 = Mat(mat, rect1)
        croppedMatList.add(temp1)
        val temp2 = Mat(mat, rect2)
        croppedMatList.add(temp2)
        val temp3 = Mat(mat, rect3)
        croppedMatList.add(temp3)
        val temp4 = Mat(mat, rect4)
        croppedMatList.add(temp4)

        return croppedMatList;
    }

    /**
     * Runs the model on each corner patch. Marked corners light up on rd_round, and four marked
     * corners trigger saveCapture with the full frame.
     */
    fun recognize(originMat: Mat) {
        if (modelCode.isNotEmpty()) {
            val croppedMatList = cropRegions(originMat);
            // 先恢复原状
            rd_round.setMatchedCorners(false, false, false, false)
            // 识别是否正确的角度
            var rightCount = 0
            var leftTop = false
            var rightTop = false
            var leftBottom = false
            var rightBottom = false
            for ((index, cropped) in croppedMatList.withIndex()) {
                // 转BTM
                val srcBit = Bitmap.createBitmap(
                        cropped.cols(),
                        cropped.rows(),
                        Bitmap.Config.ARGB_8888)
                org.opencv.android.Utils.matToBitmap(cropped, srcBit)
                // 缩放为模型需要的大小
                val scaledBitmap = Bitmap.createScaledBitmap(srcBit, 100, 100, true)

                // 执行模型
                val result = tensorflowUtils.runSession(BitmapUtils.bitmapToBase64(scaledBitmap), 1)
                // Only results with exactly two comma-separated values are judged. A second value
                // above the first means the corner is marked.
                val split = result.split(",")
                Logger.info("绿本模型", result)
                if (split.size == 2) {
                    // 说明抹上了绿色,判断成功
                    if (split[1].toFloat() > split[0].toFloat()) {
                        // 表示抹上了
                        rightCount++
                        when (index) {
                            0 -> leftTop = true
                            1 -> rightTop = true
                            2 -> leftBottom = true
                            3 -> rightBottom = true
                        }
                        rd_round.setMatchedCorners(leftTop, rightTop, leftBottom, rightBottom)
                        if (rightCount == 4) {
                            saveCapture(originMat)
                        }
                    } else {
                        // 停止运行
                        if (split[1].toFloat() < 0.3) {
                            return
                        }
                        // The first failure per corner with a score of 0.3 or more saves and
                        // uploads the patch. A repeat failure on that corner ends the run.
                        when (index) {
                            0 -> {
                                if (badCount0 >= 1) {
                                    return
                                }
                                badCount0++
                            }
                            1 -> {
                                if (badCount1 >= 1) {
                                    return
                                }
                                badCount1++
                            }
                            2 -> {
                                if (badCount2 >= 1) {
                                    return
                                }
                                badCount2++
                            }
                            3 -> {
                                if (badCount3 >= 1) {
                                    return
                                }
                                badCount3++
                            }
                        }
                        // A fixed file name, so each save replaces the previous bad patch.
                        val imagePath = BitmapUtils.saveBitmap(srcBit, "car_id_ocr_bad.jpg")
                        UploadHelper.upload(File(imagePath), "carOcr", IgnoreResultCallback)
                    }
                }
            }
        }
        matchCount = 0
    }

    /**
     * 展示错误信息并退出界面
     */
    fun showError(errorCode: String, errorMsg: String) {
        // Clears the loading shown by saveCapture before the dialog appears.
        stopLoading()
        DialogUtils.showDialog(context, "错误", errorMsg, object : DialogUtils.DialogCallback {
            override fun onConfirm() {
                finish()
                // A code that is not a number (CameraCallback's own) is reported as -1.
                GarvoRixMax.mVRC?.onError(errorCode.toIntOrNull() ?: -1, errorMsg)
            }

            override fun onCancel() {
                finish()
            }

            override fun onRetry() {
                // Retry restarts from the permission request, which re-enables the camera.
                requestCameraPermission()
            }
        })
    }

    /**
     * A null or empty path returns at once, so ocrRunning stays false and frames are never
     * processed. modelCode is set before the session opens, and ocrRunning only after it opens.
     */
    fun loadModel(filePath: String?, code: String) {
        if (filePath.isNullOrEmpty()) {
            return
        }

        AppExecutors.getInstance().fixedPool.execute {
            this@CarIdScanActivity.modelCode = code
            if (!::tensorflowUtils.isInitialized) {
                tensorflowUtils = TensorflowUtils()
            }
            tensorflowUtils.openSession(filePath)
            // 加载完了标记正常
            ocrRunning = true
        }
    }

    /**
     * Attaches the saved crop path, sends the data as Gson JSON to the callback, then closes the
     * screen.
     */
    fun recognizeResult(data: Data) {
        stopLoading()
        data.setImagePath(savedImagePath)
        // 识别成功，销毁
        GarvoRixMax.mVRC?.onSuccess(Gson().toJson(data))
        finish()
    }
}
