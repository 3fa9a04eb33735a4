/*
 * Runs a camera screen that crops receipt photos from OpenCV preview frames, saves each one as a
 * JPEG and uploads it through the presenter. A tap on the shutter only sets a flag. The camera
 * thread acts on it at the next frame, then rotates, crops and saves that frame and calls
 * commitCapture. Results arrive through onInvoiceResult, keyed by image path. Paths, counters and
 * the result map change under MainActivity.lock, because the camera and UI threads both touch
 * them. Once finishing is requested and every capture has a result, the results are posted on
 * EventBus in capture order and the screen closes.
 */
package com.mirorix.camera

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.View

import com.bumptech.glide.Glide
import com.google.gson.Gson

import com.mirorix.MainActivity
import com.mirorix.R
import com.mirorix.activity.ImgActivity
import com.mirorix.base.AbsLoadActivity
import com.mirorix.bean.camear.camearNumberBean.EventBusResultBean2
import com.mirorix.bean.camear.camearNumberBean.InvoiceResultBean2

import app.image.BitmapUtils
import app.receipt.presenter.ReceiptCapturePresenter
import app.ui.dialog.MsgDialog
import app.util.ClickUtils
import app.util.Logger
import app.util.OrientationHelper
import app.util.PermissionHelper
import app.util.ToastUtils

import java.io.File

import kotlinx.android.synthetic.main.activity_scan.*

import org.greenrobot.eventbus.EventBus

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
 * 相机扫描界面
 */
class ReceiptCaptureActivity : AbsLoadActivity(){

     val tag: String = "ReceiptSacnActivity"

     /**
      * Opens this screen from any context, with no extras.
      */
     companion object Factory {
        fun start(context : Context){
            val intent = Intent(context, ReceiptCaptureActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Takes each saved path to upload from commitCapture.
     */
    private val presenter = ReceiptCapturePresenter(this)

    //当前拍摄的图片路径
    var currentImagePath = ""

    /**
     * Set after each new capture and cleared by removeCurrentCapture. It is passed to ImgActivity
     * when the latest photo is opened.
     */
    var isSaveAllowed = true

    //已采集图片的路径集合
    val capturedPaths = ArrayList<String>()

    //拍摄图片的识别结果
    private val invoices = ArrayList<InvoiceResultBean2>()

    // 路径对应的结果集合
    private val invoiceMap = HashMap<String, InvoiceResultBean2>()

    // 已上传的图片路径
    private val uploadedPaths = HashSet<String>()

    /**
     * A new helper is made on every resume and unregistered on pause.
     */
    private var orientationHelper: OrientationHelper? = null

    /**
     * The crop region in the rotated frame. It is worked out once from the first captured frame
     * and reused for every later capture.
     */
    var cropRect: Rect? = null

    /**
     * Raised for each processed frame and lowered for each retake. submitResults compares it with
     * resultCount.
     */
    var captureCount: Int = 0

    /**
     * Raised once for each recognition result in onInvoiceResult.
     */
    private var resultCount: Int = 0


    /**
     * Written on the UI thread and read on the camera thread. Volatile makes the next frame see a
     * tap.
     */
    @Volatile
    var isCapturing = false


    //是否开始完成
    @Volatile
    private var finishRequested = false



    /**
     * Runs once OpenCV is ready, either at once from initOpenCv or later from the async loader.
     * Only SUCCESS is handled: storage and camera permissions are requested before the camera view
     * is enabled.
     */
    private var loaderCallback: BaseLoaderCallback? = object : BaseLoaderCallback(this) {
        @SuppressLint("InlinedApi")
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> {
                    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
                            .permission.CAMERA)
                    // The camera view starts only after permission is granted. A denial closes the
                    // screen.
                    PermissionHelper.getInstance().requestPermissionsWithRationale(this@ReceiptCaptureActivity,false, permissions, object : PermissionHelper.PermissionCallback {

                        override fun onGranted() {
                            Log.e(tag,"权限通过")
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
    }

    /**
     * The frame listener is registered before OpenCV loading starts, so it is in place when the
     * permission callback enables the view.
     */
    fun initCamera(){
        cameraview.setCvCameraViewListener(object : CvCameraViewListener2 {
            override fun onCameraViewStarted(width: Int, height: Int) {
                Log.e(tag,"height:${height},width:${width}")
            }

            override fun onCameraViewStopped() {
                Log.e(tag,"关闭视图")
            }

            // Runs on the camera thread for each preview frame and returns the Mat to draw. A null
            // frame or null rgba data gives an empty Mat.
            override fun onCameraFrame(inputFrame: CvCameraViewFrame?): Mat {
                inputFrame?.let {
                    val mat = inputFrame.rgba()
                    mat?.let {
                            // The check runs twice. The unlocked read avoids locking on every
                            // frame, and the second check under the lock makes one tap produce
                            // exactly one capture.
                            if (isCapturing) {
                                synchronized(MainActivity.lock) {
                                    if (isCapturing) {
                                        isCapturing = false
                                        val rotatedMat = Mat()
                                        // In portrait the frame is rotated into rotatedMat, which
                                        // is cropped and released later. The original mat is still
                                        // the one returned for display.
                                        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                                            Core.rotate(mat, rotatedMat, Core.ROTATE_90_CLOCKWISE)
                                        }
                                        if (cropRect == null) {
                                            cropRect = BitmapUtils.getDisplayRect(cameraview, rotatedMat)
                                        }
                                        processFrame(rotatedMat)
                                    }
                                }
                            }
                            return mat
                        }
                    }


                return Mat()
            }

        })
        initOpenCv()

    }

    /**
     * initDebug loads the bundled native libraries. If that fails, the async loader calls
     * loaderCallback later; otherwise the callback runs at once with SUCCESS.
     */
    fun initOpenCv() {
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.11", applicationContext, loaderCallback)
        } else {
            loaderCallback?.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    /**
     * Reads the flash mode from the camera parameters, flips it and updates the icon. With no open
     * camera, the flash is switched off and the off icon is shown.
     */
    fun toggleFlash() {
        if (cameraview.mCamera != null) {
            val camera = cameraview.mCamera
            val parameters = camera.parameters
            if (parameters.flashMode == Camera.Parameters.FLASH_MODE_OFF) {
                cameraview.openFlash(true)
                iv_flash.setImageResource(R.mipmap.mian_sacnbt_btn_lampon)
            } else {
                cameraview.openFlash(false)
                iv_flash.setImageResource(R.mipmap.mian_sacnbt_btn_lamp)
            }
        } else {
            cameraview.openFlash(false)
            iv_flash.setImageResource(R.mipmap.mian_sacnbt_btn_lamp)
        }
    }

    /**
     * Acts only when finishing was requested and the capture and result counts are equal. Results
     * are rebuilt in capture order from invoiceMap, skipping paths that have no result. For
     * example, paths [a, b] with results stored for b then a post [a-result, b-result]. The bean
     * is posted with type 1, then the screen closes.
     */
    fun submitResults() {
        if (finishRequested && captureCount == resultCount) {
            dismissLoading()
            invoices.clear()
            for (item in capturedPaths) {
                val want = invoiceMap[item]
                want?.let {
                    invoices.add(it)
                }
            }
            Logger.error("采集到的报销数据为","长度为:${invoices.size}"+ Gson().toJson(invoices))
            dismissLoading()
            var bean = EventBusResultBean2()
            bean.setDataList(invoices)
            bean.type = 1
            EventBus.getDefault().post(bean)
            finish()
        }
    }

    fun initListeners() {
        ClickUtils.setSafeClickListener(iv_close){ showExitConfirm() }
        // Only sets the flag; the next camera frame performs the capture.
        iv_capture.setOnClickListener {isCapturing = true }
        ClickUtils.setSafeClickListener(iv_flash) { toggleFlash() }
        // With nothing captured this just closes. Otherwise commitCapture uploads the pending last
        // path and may finish at once if every result is already in.
        tv_over.setOnClickListener {
            if (capturedPaths.size == 0) {
                finish()
                return@setOnClickListener
            }
            finishRequested = true
            showLoadingDialog()
            commitCapture()
        }
        // Opens the latest photo, passing captureCount and isSaveAllowed along.
        ClickUtils.setSafeClickListener(iv_last) {
            if (currentImagePath.isNotEmpty()) {
                ImgActivity.start(this, captureCount, currentImagePath, isSaveAllowed)
            } else {
                ToastUtils.showToast("未采集照片")
            }
        }
    }

    /**
     * With no captures the screen closes at once; otherwise the user must confirm discarding them.
     */
    private fun showExitConfirm() {
        if (capturedPaths.size == 0) {
            finish()
            return
        }
        MsgDialog.Builder(this).apply {
            setTitle("确认要退出报销？")
            setMessage(" 退出后报销的内容将不保存")
            setYes("确定") {
                // finish only schedules the close, so commitCapture still runs afterwards and
                // uploads the pending last path.
                finish()
                commitCapture()
            }
            setCancel("取消") { }
        }.show()
    }

    private fun commitCapture() {
        // The camera thread (processFrame) and the UI thread (finish, exit) both come here, so the
        // paths and counters change under the lock processFrame holds.
        synchronized(MainActivity.lock) {
            Logger.error("保存的当前截图为",""+currentImagePath)
            // Each capture uploads the previous path, because the current one is added only below.
            // The newest stays local until the next capture or finish, so removeCurrentCapture can
            // drop it first. A path is sent once: after a retake the last path may be one still
            // awaiting its reply.
            if (capturedPaths.isNotEmpty() && uploadedPaths.add(capturedPaths.last())) {
                presenter.uploadReceipt((capturedPaths.last()))
            }

            if (currentImagePath.isNotEmpty() && currentImagePath !in capturedPaths) {
                capturedPaths.add(currentImagePath)
            }
            // Submits here only if every path already has a result, as when the last path was
            // uploaded earlier. Otherwise onInvoiceResult triggers the submit later.
            if (finishRequested && capturedPaths.size == invoiceMap.size) {
                submitResults()
            }
        }
    }

    /**
     * Back goes through the same confirmation as the close button.
     */
    override fun onBackPressed() {
        showExitConfirm()
    }

    /**
     * Frame delivery is stopped before the camera is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (cameraview != null) {
            cameraview.disableView()
            cameraview.releaseCamera()
        }
    }

    /**
     * Orientation listening stops while paused, and onResume creates a fresh helper.
     */
    override fun onPause() {
        super.onPause()
        if (orientationHelper != null) {
            orientationHelper!!.unregister()
        }
        iv_flash.setImageResource(R.mipmap.mian_sacnbt_btn_lamp)
    }

    /**
     * The flash button is the only view handed to the helper.
     */
    override fun onResume() {
        super.onResume()
        val list = ArrayList<View>()
        list.add(iv_flash)
        orientationHelper = OrientationHelper(this, list)
    }


    override fun getExtraLayoutId() = R.layout.activity_scan

    /**
     * Listeners are set first. initCamera then starts OpenCV loading, which leads on to the
     * permission request and the camera start.
     */
    override fun initViews(savedInstanceState: Bundle?) {
        mBaseBinding.titleView.visibility= View.GONE
        initListeners()
        initCamera()
    }

    // 裁剪并保存拍摄的画面
    fun processFrame(rotatedMat: Mat) {
        // Runs on the camera thread while MainActivity.lock is held, and needs cropRect already
        // set. The count rises before saving, so it counts frames taken, which submitResults
        // matches against results.
        captureCount++
        Logger.error("截取区域为:","${cropRect} 宽${cropRect!!.width},高${cropRect!!.height}  相机返回数据为:${rotatedMat}")
        // The bitmap has the crop's size because matToBitmap needs equal dimensions.
        val bitmap = Bitmap.createBitmap(cropRect!!.width, cropRect!!.height, Bitmap.Config.ARGB_8888)
        // Builds a region view over the rotated frame; pixels are copied only by matToBitmap.
        val croppedMat: Mat = Mat(rotatedMat, cropRect!!)
        croppedMat.let {
            Utils.matToBitmap(croppedMat, bitmap)
            croppedMat.release()
            rotatedMat.release()
            // The file is named by the capture time in milliseconds.
            val fileName = "${System.currentTimeMillis()}.jpg"
            currentImagePath = BitmapUtils.saveBitmap(bitmap, fileName)
            // View updates are posted to the UI thread because this code runs on the camera
            // thread.
            runOnUiThread {
                Glide.with(this).load(File(currentImagePath)).into(iv_big)
              startAnimation(iv_big)
            }
            isSaveAllowed = true
            // Takes the lock this thread already holds. Java monitors are reentrant, so this does
            // not block.
            commitCapture()
        }
    }

    /**
     * Moves and shrinks the large preview onto the last-photo thumbnail over one second, then
     * hides it and loads the image into the thumbnail. A top-left pivot makes the scaling shrink
     * toward the moved corner. The scale uses rect3View's size as full size: a 120-pixel thumbnail
     * against a 1200-pixel rect3View gives 0.1.
     */
    fun startAnimation(view: View) {

        view.setVisibility(View.VISIBLE)
        view.setPivotX(0f)
        view.setPivotY(0f)
        Logger.error("做动画的View的位置","x="+view.getX()+" y="+view.getY())
        val set = AnimatorSet()

        val translateY: ObjectAnimator = ObjectAnimator.ofFloat(view, "translationY", 0f,
                iv_last.getTop().toFloat() - view.getTop());
        val translateX: ObjectAnimator = ObjectAnimator.ofFloat(view, "translationX", 0f,
                iv_last.getLeft().toFloat() )

        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f,
                    iv_last.getHeight()
                            .toFloat() / rect3View.getHeight().toFloat())

        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f,
                    iv_last.getWidth()
                            .toFloat() / rect3View.getWidth().toFloat())

            //把所有动画添加到集合里同时进行
        set.playTogether(scaleX, scaleY,translateY,translateX)

        // 设置动画时间
        set.setDuration(1000)
        set.addListener(object :AnimatorListenerAdapter(){
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                view.setVisibility(View.INVISIBLE)
                set.cancel()
                // currentImagePath is read when the animation ends, so a capture during that
                // second shows the newer image.
                Glide.with(this@ReceiptCaptureActivity).load(File(currentImagePath)).into(iv_last)

            }

            override fun onAnimationStart(animation: Animator?) {
                super.onAnimationStart(animation)
            }
        })
        set.start()

    }

    /**
     * Drops the newest capture from capturedPaths and the count. The previous path becomes current
     * and is shown in the thumbnail, or the placeholder is shown when none is left. commitCapture
     * uploads only older paths, so a newest path removed here is not uploaded. isSaveAllowed is
     * cleared for the image that is now current.
     */
    fun removeCurrentCapture() {
        synchronized(MainActivity.lock) {
            captureCount -= 1
            capturedPaths.remove(currentImagePath)
            iv_last.setImageResource(R.mipmap.mian_sacnbt_operate_btn_newpic)
            currentImagePath =if (capturedPaths.size > 0) {
                Glide.with(this).load(File(capturedPaths.last())).into(iv_last)
                capturedPaths.last()
            }else{
                iv_last.setImageResource(R.mipmap.mian_sacnbt_operate_btn_newpic)
                ""
            }

            isSaveAllowed = false
        }
    }

    // 接收图片对应的识别结果
    fun onInvoiceResult(result: InvoiceResultBean2) {
        // Counts the result and stores it under its image path. A repeat for the same path
        // overwrites the entry but still raises resultCount. submitResults then checks whether
        // everything is in.
        synchronized(MainActivity.lock) {
            resultCount++
            invoiceMap[result.getImgPath()] = result
            submitResults()
        }
    }
}
