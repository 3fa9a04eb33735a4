/*
 * Drives a camera screen that captures one preview frame on request, rotates it, crops it to a
 * centered rectangle, saves it as a JPG and passes the file path on for recognition. initView
 * wires the buttons and asks for the camera permission. Once permission is granted, OpenCV is
 * loaded and the camera view is enabled. A capture tap only raises a volatile flag; the next
 * onCameraFrame call on the camera thread clears it, copies the frame and hands it to a pool
 * thread, which runs processFrame and then saveCroppedImage. cropRect is computed once and reused
 * by later captures.
 */
package com.garvorix.max_library.business_license

import android.Manifest
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import org.opencv.android.CameraBridgeViewBase
import com.garvorix.max_library.view.TextJavaCamerView
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import sdk.common.core.presenter.BusinessLicensePresenter
import app.image.BitmapUtils
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors
import app.ui.dialog.MsgDialog
import org.opencv.core.Rect
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader

class BusinessLicenseActivity : BaseActivity<BusinessLicensePresenter>() {

    private val logTag = "IdCardActivity"

    var frameCount = 0
    private var tensorflowUtils:TensorflowUtils?=null


    // 裁剪矩形
    private var cropRect: Rect? = null
    // 保存裁减后的图片
    @Volatile
    private var imagePath: String = ""
    /**
     * Both capture controls set this on the UI thread, and onCameraFrame reads and clears it on
     * the camera thread. Several taps between two frames therefore produce only one capture.
     */
    @Volatile
    var captureRequested: Boolean = false


    override fun createPresenter(): BusinessLicensePresenter {
        return BusinessLicensePresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_business_license
    }

    override fun initView(savedInstanceState: Bundle?) {
        //初始化相机
        findViewById<TextJavaCamerView>(R.id.camera).setCvCameraViewListener(cameraListener)
        // 关闭
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The capture happens on the next delivered frame, not here, so nothing is captured before
        // openCallback has enabled the camera view.
        findViewById<ImageView>(R.id.iv_capt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                captureRequested = true
            }
        })
        findViewById<TextView>(R.id.tv_capt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                captureRequested = true
            }
        })

        findViewById<ImageView>(R.id.iv_flash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleFlash()
            }
        })

        findViewById<TextView>(R.id.tv_flash).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                toggleFlash()
            }
        })

        //申请需要的权限
        checkPermissions()

    }


    /**
     * Called again from the retry dialog. Setup runs only after the camera permission is granted,
     * and a permanent refusal closes the screen.
     */
    fun checkPermissions() {
        // A denial closes the screen, so OpenCV and the camera are set up only after the
        // permission is granted.
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {
            override fun onDenied(state: Int) {
                // 一般为拒绝无法再次申请需要手动进入设置获取的权限
                finish()
            }

            override fun onGranted() {
                // 进行初始化 必须始终先初始化，再进行识别
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, openCallback)
                } else {
                    openCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }
        }, Manifest.permission.CAMERA)
    }


    /**
     * 初始化回调
     */
    private val openCallback = object : BaseLoaderCallback(this) {
        // Frames reach cameraListener only after enableView here. Any result other than SUCCESS
        // skips both super and the camera start, so the preview stays off.
        override fun onManagerConnected(result: Int) {
            if (result == LoaderCallbackInterface.SUCCESS) {
                // 初始化成功后，再进行任务操作
                super.onManagerConnected(result)
                findViewById<TextJavaCamerView>(R.id.camera).setFocusable(true)
                //打开相机
                findViewById<TextJavaCamerView>(R.id.camera).setCameraPermissionGranted()
                findViewById<TextJavaCamerView>(R.id.camera).enableView()
            }
        }
    }

    /**
     * 打开关闭闪光灯
     */
    fun toggleFlash() {
        // Turns the flash on only when the camera exists and its mode reads exactly "off". Every
        // other case falls through to turning it off, including no camera yet or a mode such as
        // "torch".
        if (findViewById<TextJavaCamerView>(R.id.camera).mCamera != null) {
            val camera = findViewById<TextJavaCamerView>(R.id.camera).mCamera
            val params = camera?.parameters

            //若当前闪光灯关闭，开启闪光灯
            if (params!!.flashMode == "off") {
                findViewById<TextJavaCamerView>(R.id.camera).setFlash(true)
                findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.mirorix_open_flash)
                findViewById<TextView>(R.id.tv_flash).setTextColor(resources.getColor(R.color.garvorix_title_blue))
                return
            }

        }
        findViewById<TextJavaCamerView>(R.id.camera).setFlash(false)
        findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.mirorix_close_flash)
        findViewById<TextView>(R.id.tv_flash).setTextColor(resources.getColor(R.color.garvorix_white))
    }



    private val cameraListener: CameraBridgeViewBase.CvCameraViewListener2 = object : CameraBridgeViewBase.CvCameraViewListener2 {
        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        // Runs once per preview frame on the camera thread. The returned Mat is what the view
        // draws.
        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            frameCount++
            val currentFrame = inputFrame?.rgba() ?: Mat()
            if (captureRequested) {
                // The flag is cleared before dispatch, so one request starts exactly one worker
                // task.
                captureRequested = false
                // The worker gets its own copy, taken here, independent of the Mat returned for
                // display (which the next frame overwrites).
                val frame = currentFrame.clone()
                AppExecutors.getInstance().fixedPool.execute(object : Runnable {
                    override fun run() {
                        val rotated = Mat()
                        // For a 1280x720 landscape frame the rotated Mat is 720x1280, and cropRect
                        // is computed against this rotated frame.
                        Core.rotate(frame, rotated, Core.ROTATE_90_CLOCKWISE)
                        processFrame(rotated)
                        rotated.release()
                    }
                })
            }
            return currentFrame
        }
    }

    /**
     * Stops the preview before releasing the camera. The tensorflow session is closed only if
     * tensorflowUtils was set.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (findViewById<TextJavaCamerView>(R.id.camera) != null) {
            findViewById<TextJavaCamerView>(R.id.camera).disableView()
            findViewById<TextJavaCamerView>(R.id.camera).releaseCamera()
        }
        if (tensorflowUtils!=null){
            val closeSession = tensorflowUtils!!.closeSession()
            Logger.debug(logTag,"释放模型资源"+ closeSession)
        }


    }

    /**
     * Only resets the flash icon and label to their off look; setFlash is not called here.
     */
    override fun onPause() {
        super.onPause()
        findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.mirorix_close_flash)
        findViewById<TextView>(R.id.tv_flash).setTextColor(resources.getColor(R.color.garvorix_white))
    }

    /**
     * 对输入的 Mat（处理后的图像）进行裁剪，并转换格式后保存为图片文件
     *
     * @param processedFrame 待处理的 Mat 图像（通常为裁剪或识别后的图像）
     */
    fun saveCroppedImage(processedFrame: Mat) {
        // 根据裁剪区域尺寸创建 Bitmap
        val cropRegion = cropRect
            ?: throw UninitializedPropertyAccessException("lateinit property saveidcard has not been initialized")
        // 使用 ARGB_8888 格式，确保图像质量，适合彩色图片存储
        val croppedBitmap = Bitmap.createBitmap(cropRegion.width, cropRegion.height, Bitmap.Config.ARGB_8888)

        // 裁剪原始帧：根据预定义的矩形区域（cropRect）从原始帧中裁剪出目标图像
        val croppedFrame = Mat(processedFrame, cropRect?: throw UninitializedPropertyAccessException("lateinit property saveidcard has not been initialized"))
        // 将裁剪后的 Mat 转换为 Bitmap
        Utils.matToBitmap(croppedFrame, croppedBitmap)

        // 保存为 JPG 文件，文件名使用当前时间戳确保唯一性
        val tempImagePath = BitmapUtils.saveBitmap(
            croppedBitmap,
            "${System.currentTimeMillis()}_car_certifivate.jpg"  // 使用时间戳防止文件名冲突
        )

        // 将保存的图片路径赋值给成员变量，便于后续识别
        imagePath = tempImagePath

        // Stops further frames once the image is saved. A later retry re-enables the view by going
        // through checkPermissions and openCallback again.
        findViewById<TextJavaCamerView>(R.id.camera).disableView()

        // This runs on the pool thread, because saveCroppedImage is reached from the worker task
        // in onCameraFrame.
        p.recognizeImage(imagePath)


        // **关键资源释放**：释放处理后的图像 Mat 占用的内存，防止内存泄漏
        processedFrame.release()
    }

    /**
     * The crop region is computed from the preview on the first capture, or when its height is not
     * positive, and then kept. It must lie inside the frame, since OpenCV rejects a submatrix that
     * goes past the Mat's bounds.
     */
    fun processFrame(frame: Mat) {
        // 裁剪区域未计算或无效时，按相机预览重新计算
        if (cropRect == null || cropRect!!.height <= 0) {
            val cameraView = findViewById<TextJavaCamerView>(R.id.camera)
            if (cropRect == null || cropRect!!.height <= 0) {
                cropRect = BitmapUtils.getCenterPreviewRect(cameraView, cameraView, frame)
            }
        }
        saveCroppedImage(frame)
    }


    /**
     * 获取数据失败时弹出重试对话框
     */
    fun showRetryDialog(errorMessage: String) {
        // The dialog cannot be dismissed by tapping outside it. Retry goes back through
        // checkPermissions, which re-enables the camera that saveCroppedImage turned off, and Exit
        // closes the screen. The message shown is fixed and does not use errorMessage.
        val dialogBuilder = MsgDialog.Builder(this)
        dialogBuilder.setCancelable(false)
        dialogBuilder.setMessage("获取数据失败")
        dialogBuilder.setYes("重试") { checkPermissions() }
        dialogBuilder.setCancel("退出") { finish() }
        dialogBuilder.show()
    }


    /**
     * The data is forwarded only if a listener is registered; the screen closes either way.
     */
    fun finishWithResult(data: String) {
        GarvoRixMax.businessLicenseLinstener?.onSuccess(data)
        finish()
    }

}
