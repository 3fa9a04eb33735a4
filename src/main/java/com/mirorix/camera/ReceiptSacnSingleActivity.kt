/*
 * Shows a live OpenCV camera preview, lets the user capture one frame, crops it to an on-screen
 * rectangle, saves it as a JPEG and hands the path to the presenter for upload; a later result is
 * posted on EventBus and the screen closes. Setup runs from initViews: click handlers first, then
 * the frame listener and OpenCV init, whose success callback asks for permissions before the
 * camera view is enabled. The capture button only raises capturePending; the frame callback
 * consumes that flag under MainActivity.lock, rotates the frame in portrait, and passes the copy
 * to the main thread for cropping, saving and upload.
 */
package com.mirorix.camera

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.view.View
import app.image.BitmapUtils
import app.receipt.presenter.ReceiptScanSinglePresenter
import app.util.Logger
import app.util.OrientationHelper
import app.util.PermissionHelper
import app.util.ToastUtils
import com.mirorix.MainActivity
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2
import com.shargoodata.tf.TensorflowUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.nview_receipt_scan_single.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect
import java.util.concurrent.TimeUnit

class ReceiptSacnSingleActivity : AbsLoadActivity() {

    val tag = "ReceiptSacnActivity"
    private val presenter = ReceiptScanSinglePresenter(this)

    private var tensorFlow = TensorflowUtils()
    /**
     * Holds the file path returned by BitmapUtils.saveBitmap for the most recent capture; it stays
     * empty until the first save.
     */
    private var savedImagePath = ""

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ReceiptSacnSingleActivity::class.java)
            context.startActivity(intent)
        }
    }

    private var orientationHelper: OrientationHelper? = null
    /**
     * Volatile because the click handler writes the flag while the camera frame callback reads it,
     * so each side sees the other's latest write.
     */
    @Volatile
    var capturePending = false
    /**
     * Computed once, on the first capture, from the camera view and the rotated frame, then reused
     * by every later capture; saveCroppedFrame needs it set.
     */
    var cropRect: Rect? = null // 预览裁剪区域

    override fun initViews(savedInstanceState: Bundle?) {
        mBaseBinding.titleView.visibility = View.GONE
        setupClickListeners()
        initCamera()
    }

    /**
     * Only a SUCCESS status does anything here: permissions are requested and super is called; any
     * other status is ignored.
     */
    private var openCvLoaderCallback: BaseLoaderCallback? = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            if (status == LoaderCallbackInterface.SUCCESS) {
                // OpenCV 加载成功后请求权限
                val permissions = arrayOf(
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA
                )
                PermissionHelper.getInstance().requestPermissionsWithRationale(
                    this@ReceiptSacnSingleActivity, false,
                    permissions, object : PermissionHelper.PermissionCallback {
                        // Frames start flowing only after the permission grant, so onCameraFrame
                        // cannot run before this point.
                        override fun onGranted() {
                            cameraview.setFocusable(true)
                            cameraview.setCameraPermissionGranted()
                            cameraview.enableView()
                        }

                        override fun onDenied(code: Int) {
                            ToastUtils.showToast("权限不足，功能运行异常")
                            finish()
                        }
                    })
                super.onManagerConnected(status)
            }
        }
    }

    /**
     * The synthetic view reference is checked before stopping the preview and releasing the
     * camera.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (cameraview != null) {
            cameraview.disableView()
            cameraview.releaseCamera()
        }
        tensorFlow.closeSession()
    }

    /**
     * Resets the flash icon to its default drawable.
     */
    override fun onPause() {
        super.onPause()
        orientationHelper?.unregister()
        iv_flash.setImageResource(R.drawable.mirorix_icon_scan_light)
    }

    override fun onResume() {
        super.onResume()
        // A new helper is built on each resume, so onPause's unregister always matches the
        // instance created here.
        orientationHelper = OrientationHelper(this, arrayListOf<View>(iv_flash))
        orientationHelper!!.setListener(object : OrientationHelper.OrientationListener {
            override fun onOrientationChanged(degrees: Int) {
                cameraview.setTextAngle(degrees)
            }
        })
    }

    override fun getExtraLayoutId(): Int {
        return R.layout.nview_receipt_scan_single
    }

    fun setupClickListeners() {

        iv_close.setOnClickListener {
            finish()
        }

        iv_capture.setOnClickListener {
            capturePending = true
        }

        iv_flash.setOnClickListener {
            toggleFlash()
        }

        // Timer that shows the capture button once; its first tick (value 0) arrives after five
        // seconds and take(1) ends the stream there. The subscription is stored in subscriptions.
        val subscribe = Observable.interval(5, 0, TimeUnit.SECONDS)
            .take(1)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Logger.debug("当前回调", it.toString())
                iv_capture.visibility = View.VISIBLE
            }
        subscriptions.add(subscribe)
    }

    fun initCamera() {
        cameraview.setCvCameraViewListener(CameraFrameListener(this))
        initOpenCv()
    }

    fun initOpenCv() {
        // initDebug tries the library bundled with the app; only if that fails is the async loader
        // used, otherwise the same callback is invoked directly with SUCCESS so both paths reach
        // the permission request.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(
                "3.4.11",
                applicationContext,
                openCvLoaderCallback
            )
        } else {
            openCvLoaderCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    /**
     * Decides from the camera's current flash mode: FLASH_MODE_OFF turns the flash on and shows
     * the off icon; any other mode, including null, turns it off. With no open camera it is forced
     * off.
     */
    fun toggleFlash() {
        val cameraView = cameraview
        if (cameraView.mCamera != null) {
            val params = cameraView.mCamera.parameters
            if (params.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                cameraView.openFlash(true)
                iv_flash.setImageResource(R.drawable.mirorix_icon_scan_light_off)
            } else {
                cameraView.openFlash(false)
                iv_flash.setImageResource(R.drawable.mirorix_icon_scan_light)
            }
        } else {
            cameraview.openFlash(false)
            iv_flash.setImageResource(R.drawable.mirorix_icon_scan_light)
        }
    }

    /**
     * Stops the preview first so no new frames arrive while the capture is processed.
     */
    fun saveCroppedFrame(mat: Mat) {
        cameraview.disableView()

        Logger.error(
            "截取区域为:",
            cropRect.toString() + " 宽" + cropRect!!.width + ",高" + cropRect!!.height + "  相机返回数据为:" + mat
        )

        // The bitmap must match the crop size exactly for matToBitmap; for a 600x400 crop that is
        // 600*400*4 = 960000 bytes in ARGB_8888.
        val bitmap = Bitmap.createBitmap(cropRect!!.width, cropRect!!.height, Bitmap.Config.ARGB_8888)
        // Mat(mat, cropRect) is a view onto the source pixels, so it is released before its parent
        // mat.
        val croppedMat = Mat(mat, cropRect)
        Utils.matToBitmap(croppedMat, bitmap)
        croppedMat.release()
        mat.release()
        // The file name is the current millisecond timestamp, so successive captures get distinct
        // names.
        savedImagePath = BitmapUtils.saveBitmap(
            bitmap, "${
                System.currentTimeMillis()
            }.jpg"
        )

        cameraview.disableView()

        presenter.uploadImage(savedImagePath)
    }

    private class CameraFrameListener(private val activity: ReceiptSacnSingleActivity) :
        CameraBridgeViewBase.CvCameraViewListener2 {
        override fun onCameraViewStarted(width: Int, height: Int) {
        }

        override fun onCameraViewStopped() {
        }

        /**
         * Returns the Mat to draw on the preview; if the frame or its Mat is null an empty Mat is
         * returned instead.
         */
        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat? {
            inputFrame?.let {
                // 获取输入帧的 Mat 对象
                val mat = it.rgba()

                mat?.let {

                    // The flag is tested outside the lock for speed and again inside it, so only
                    // one frame can clear it and start a capture.
                    if (activity.capturePending) {
                        synchronized(MainActivity.lock) {
                            if (activity.capturePending) {
                                activity.capturePending = false

                                // The frame is rotated into a copy here, before it goes back
                                // to the camera, which reuses its buffer for the next frame;
                                // cropping, saving and upload then run on the main thread.
                                val matCopy = Mat() // 存放旋转后的帧

                                // Orientation is read from the activity's configuration at the
                                // moment of capture, not cached.
                                val configuration = activity.resources.configuration

                                val orientation = configuration.orientation

                                // 检查屏幕方向
                                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    Core.rotate(mat, matCopy, Core.ROTATE_90_CLOCKWISE)
                                }
                                // Cropping, saving and upload run on the main dispatcher; the
                                // original mat is still returned at once for display.
                                GlobalScope.launch(Dispatchers.Main) {

                                    if (activity.cropRect == null) {
                                        activity.cropRect =
                                            BitmapUtils.getDisplayRect(activity.cameraview, matCopy)
                                    }
                                    activity.saveCroppedFrame(matCopy)
                                }
                                return mat
                            }
                        }
                    }
                    return mat
                }
            }

            // 如果输入帧或其 Mat 对象为 null，则返回一个空的 Mat
            return Mat()
        }
    }

    /**
     * 当前图片结果回调
     */
    fun onInvoiceResult(result: InvoiceResultBean2) {
        var arrayList = arrayListOf<InvoiceResultBean2>()
        arrayList.add(result)
        val invoiceBean = EventBusResultBean2()
        invoiceBean.dataList = arrayList
        invoiceBean.type = 3
        EventBus.getDefault().post(invoiceBean)
        finish()
    }
}
