/*
 * Captures a photo of a car certificate from an OpenCV camera preview and hands the saved image to
 * CarCertificatePresenter for upload. initView wires the buttons and asks for camera permission;
 * once it is granted, OpenCV is loaded and openCvCallback turns on the camera view. Tapping the
 * capture icon or text sets the volatile capturing flag, which the next preview frame consumes. A
 * clone of that frame is rotated on a pool thread, cropped by cropRect, saved as a JPEG and
 * uploaded while the preview is stopped. finishWithResult forwards JSON to a global listener, and
 * showError offers retry or exit.
 */
package com.garvorix.max_library.car_certificate

import android.Manifest
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.view.View

import lib.sdk.core.certificate.CarCertificatePresenter
import app.image.BitmapUtils
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors
import app.ui.dialog.MsgDialog

import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader
import org.opencv.core.Rect

import kotlinx.android.synthetic.main.activity_car_certificate.*

import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat

class CarCertificateActivity : BaseActivity<CarCertificatePresenter>() {
    override fun createPresenter(): CarCertificatePresenter {
        return CarCertificatePresenter()
    }

    val TAG = "IdCardActivity"
    var frameCount = 0
    override fun getLayoutId(): Int {
        return R.layout.activity_car_certificate
    }

    /**
     * The camera permission must be granted before the SDK is set up; refusing closes the screen.
     */
    private fun requestCameraPermissions() {
        // onDenied closes the screen whatever state value it receives, so the camera is never
        // started without the permission.
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                //初始化SDK，全局执行一次即可
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync(
                        "3.4.11",
                        applicationContext,
                        openCvCallback
                    )
                } else {
                    openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            override fun onDenied(state: Int) {
                finish()
            }
        }, Manifest.permission.CAMERA)
    }

    private val openCvCallback = object :
        BaseLoaderCallback(this) {
        override fun onManagerConnected(status: Int) {
            // Any status other than SUCCESS does nothing here, because super is only called inside
            // this branch and the preview stays off.
            if (status == LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status)
                camera.setFocusable(true)
                camera.setCameraPermissionGranted()
                camera.enableView()
            }
        }
    }
    //定义闪光灯开关
    fun toggleFlash() {
        // The new state is picked from the camera's current flashMode. Only FLASH_MODE_OFF turns
        // the flash on; any other mode turns it off. With no camera open, the flash and its icon
        // are simply reset to off.
        if (camera.mCamera != null) {
            val parameters = camera.mCamera.parameters
            if (parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                camera.setFlash(true)
                iv_flash.setImageResource(R.mipmap.mirorix_open_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_title_blue))
            } else {
                camera.setFlash(false)
                iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
                tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
            }
        } else {
            camera.setFlash(false)
            iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
            tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        //关闭并释放相机
        if (camera != null) {
            camera.disableView()
            camera.releaseCamera()
        }
        //关闭会话释放模型资源
        tensorflow?.let {
            val closeSession = it.closeSession()
            Logger.info(TAG, "释放模型资源$closeSession")
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the flash icon and text are reset to the off look here; setFlash is not called.
        iv_flash.setImageResource(R.mipmap.mirorix_close_flash)
        tv_flash.setTextColor(resources.getColor(R.color.garvorix_white))
    }
    // 保存图像到缓存目录
    @Volatile
    private var savedImagePath = ""
    fun saveCapturedImage(dst: Mat) {
        // The bitmap is sized from cropRect so its dimensions match the submatrix made on the next
        // line, which matToBitmap requires.
        val bitmap = Bitmap.createBitmap(cropRect.width, cropRect.height, Bitmap.Config.ARGB_8888)
        val mat = Mat(dst, cropRect)
        Utils.matToBitmap(mat, bitmap)
        // The file name is the current time in milliseconds followed by a fixed suffix, so each
        // capture gets a new name.
        savedImagePath = BitmapUtils.saveBitmap(bitmap, System.currentTimeMillis().toString() + "_car_certifivate.jpg")
        // The preview is stopped before uploading, so no further frames arrive while the presenter
        // works on the image.
        camera.disableView()
        p.uploadCertificate(savedImagePath)
        // 释放资源
        dst.release()
    }
    /**
     * Set from click handlers on the UI thread and read and cleared on the camera frame thread,
     * hence volatile.
     */
    @Volatile
    var capturing = false
    override fun initView(savedInstanceState: Bundle?) {
        camera.setCvCameraViewListener(cameraViewListener)
        iv_close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        iv_capt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                capturing = true
            }
        })
        tv_capt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                capturing = true
            }
        })
        iv_flash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggleFlash()
            }
        })
        tv_flash.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggleFlash()
            }
        })
        requestCameraPermissions()
    }
    private var tensorflow: TensorflowUtils? = null

    private val cameraViewListener: CameraBridgeViewBase.CvCameraViewListener2 =
        object : CameraBridgeViewBase.CvCameraViewListener2 {
            override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
                frameCount++
                val image = inputFrame?.rgba() ?: Mat()
                if (capturing) {
                    // The flag is cleared before the work is scheduled, so one tap produces
                    // exactly one capture.
                    capturing = false
                    // The background task works on a clone, taken here, because the original
                    // frame is returned to the preview and reused for the next one.
                    val frame = image.clone()
                    AppExecutors.getInstance().fixedPool.execute {
                        val rotated = Mat()
                        Core.rotate(frame, rotated, Core.ROTATE_90_CLOCKWISE)
                        processFrame(rotated)
                        rotated.release()
                    }
                }
                return image
            }

            override fun onCameraViewStopped() {
            }

            override fun onCameraViewStarted(width: Int, height: Int) {
            }

        }
    fun processFrame(mat: Mat) {
        // cropRect is computed lazily on the first capture from the camera view and the rotated
        // frame. It is computed again if an earlier result had a height of zero or less.
        if (!::cropRect.isInitialized) {
            // 计算预览图和实景图的裁剪区域和图片大小
            cropRect = BitmapUtils.getCenterPreviewRect(
                camera,
                camera, mat
            )
        } else {
            if (cropRect.height <= 0) {
                // 计算预览图和实景图的裁剪区域和图片大小
                cropRect = BitmapUtils.getCenterPreviewRect(
                    camera,
                    camera, mat
                )
            }
        }
        saveCapturedImage(mat)
    }
    private lateinit var cropRect: Rect
    /**
     * The dialog cannot be dismissed by tapping outside it. Retry reruns the permission request
     * and with it the whole OpenCV and camera start-up; exit closes the screen.
     */
    fun showError(errorMsg: String) {
        val builder = MsgDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage("获取数据失败")
        builder.setYes("重试") {
            requestCameraPermissions()
        }
        builder.setCancel("退出") {
          finish()
        }
        builder.show()
    }

    fun finishWithResult(json: String) {
        // The listener is nullable; when it is null the JSON is dropped, but the screen still
        // closes.
        GarvoRixMax.carCertificateLinstener?.onSuccess(json)
        finish()
    }
}
