/*
 * Shows a live OpenCV camera preview and turns a tapped frame into a saved, center-cropped JPEG
 * whose file name goes to p.recognize. initView installs the frame listener and starts loading
 * OpenCV. After loading succeeds, the camera permission is requested, and the view is enabled only
 * once it is granted. The capture button raises the caputure flag, which the next frame callback
 * consumes. deliverResult later stamps the saved path onto the result, sends it as JSON to
 * GarvoRixMax.bankOcrLinstener and closes the screen.
 */
package com.garvorix.max_library.bank_receipt

import android.Manifest
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import b.b.a.d.ScanPresenter
import app.image.BitmapUtils
import sdk.base.core.util.DialogUtils
import app.util.Logger
import app.util.PermissionHelper
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Rect
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_bank_recipt_scan.*
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

class BankReciptScanActivity : BaseActivity<ScanPresenter>() {
    val logTag = "BankReciptScanActivity"

    /**
     * 是否需要启动拍照
     */
    @Volatile
    var caputure = false
    /**
     * 获取本地保存的图片
     */
    var saveFileName = ""

    override fun createPresenter(): ScanPresenter = ScanPresenter()

    override fun getLayoutId(): Int = R.layout.activity_bank_recipt_scan


    override fun initView(savedInstanceState: Bundle?) {

        cameraview.setCvCameraViewListener(object : CameraBridgeViewBase.CvCameraViewListener2 {
            override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat? {
                inputFrame?.let {
                    inputFrame.rgba()?.let { rgb ->
                        val dest = Mat()
                        // The copy is rotated 90° clockwise only in portrait, while the preview
                        // still gets the unrotated rgb frame returned below.
                        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            Core.rotate(rgb, dest, Core.ROTATE_90_CLOCKWISE)
                        }
                        // Clearing the flag inside the frame callback means one tap saves at most
                        // one frame, even if more frames arrive first.
                        if (caputure) {
                            caputure = false
                            runOnUiThread {
                                saveCroppedFrame(dest)
                            }
                        }
                        return rgb
                    }
                }
                return Mat()
            }

            override fun onCameraViewStarted(width: Int, height: Int) {
            }

            override fun onCameraViewStopped() {
            }
        })
        initOpenCv()
    }

    /**
     * 初始化 OpenCv
     */
    private fun initOpenCv() {
        // initDebug tries the OpenCV libraries packaged with the app, and initAsync is used only
        // if that fails. Otherwise the callback is called directly with SUCCESS, so both paths
        // reach the same permission request.
        if (!OpenCVLoader.initDebug())
            OpenCVLoader.initAsync("3.4.11", applicationContext, openCvCallback)
        else
            openCvCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
    }


    private var openCvCallback: BaseLoaderCallback? = object : BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            //加载成功
            if (status == LoaderCallbackInterface.SUCCESS) {
                // The camera starts only after the camera permission is granted. Refusal closes
                // the screen.
                requestPermissionsBase(object : PermissionHelper.PermissionCallback {
                    override fun onDenied(state: Int) {
                        finish()
                    }

                    override fun onGranted() {
                        cameraview.isFocusable = true
                        cameraview.setCameraPermissionGranted()
                        cameraview.enableView()
                    }

                }, Manifest.permission.CAMERA)
            }

            super.onManagerConnected(status)

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        iv_close.setOnClickListener {
            finish()
        }
        // The tap only raises the flag, and the capture itself happens in the next camera frame.
        btn_capat.setOnClickListener {
            caputure = true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This runs however the screen closes: iv_close, a denied permission or a delivered
        // result.
        cameraview.releaseCamera()
    }


    /**
     * 保存图框区域图片
     *     根据图框裁切图片
     */
    protected fun saveCroppedFrame(mat: Mat) {
        val matWidth = mat.cols()
        val matHeight = mat.rows()
        val frameView = cameraview
        // The bitmap size uses the same clamping as the crop region below, because matToBitmap
        // needs the bitmap and the Mat to have equal dimensions.
        val frameWidth = if (matWidth > frameView.width) {
            cameraview.width
        } else {
            mat.cols()
        }
        val frameHeight = if (matHeight > frameView.height) {
            frameView.height
        } else {
            mat.rows()
        }
        var startX = 0
        var startY = 0
        val bitmap: Bitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
        Logger.info(logTag, "转换前的的宽高w:${mat.cols()} h:${mat.rows()} 地址为${mat.hashCode()}==${mat}")

        // Excess beyond the view is split evenly to center the crop: a 1080×1920 mat in a
        // 1080×1600 view gives startX 0 and startY (1920−1600)/2 = 160.
        if (matWidth > frameView.width) {
            startX = (matWidth - frameView.width) / 2
        }
        if (matHeight > frameView.height) {
            startY = (matHeight - frameView.height) / 2
        }

        val region = Rect(startX, startY,
                if (mat.cols() > cameraview.width) cameraview.width else mat.cols(),
                if (mat.rows() > cameraview.height) cameraview.height else mat.rows()
        )
        val crop = Mat(mat, region)
        //进行切图,重新组合图片
        Utils.matToBitmap(crop, bitmap)
        // The file is named by the current time in milliseconds, and the returned name is kept in
        // saveFileName for deliverResult to attach later.
        val bitmapFileName = BitmapUtils.saveBitmap(bitmap, "${System.currentTimeMillis()}.jpg")
        saveFileName = bitmapFileName
        p.recognize(saveFileName)
    }


    /**
     * If no listener is registered the result is dropped, yet the screen still closes.
     */
    fun deliverResult(bankJson: BankResBean) {
        Logger.info(logTag, "收到数据银行回单数据${bankJson}")
        bankJson.imgPath = saveFileName
        val bankOcrLinstener = GarvoRixMax.bankOcrLinstener
        bankOcrLinstener?.let {
            it.onSuccess(Gson().toJson(bankJson))
        }

        finish()
    }

    fun showError(errorcode: String, errorMsg: String) {
        // Only errorMsg is shown and the screen stays open, so the user can capture again.
        DialogUtils.showDialog(this, 0, "失败", errorMsg, "重试", null)
    }


}
