/*
 * Captures both sides of an identity card from the OpenCV camera preview. Every tenth frame is
 * cloned, rotated and handed to a pool thread, where a TensorFlow session returns comma-separated
 * scores that classify the frame as front or back and test whether the card sits in the guide
 * frame. The front must be captured first: frontPending gates the back branch and picks the file
 * name for negative samples, which isCardAligned saves when a frame fails alignment. Once both
 * sharp crops are saved, the presenter uploads them, and handleResult merges each side's fields
 * into currentData, delivering JSON when both succeed. Recognition is skipped until loadModel's
 * background load sets modelLoaded.
 */
package com.garvorix.max_library.idcard

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import max.sdk.core.presenter.IdCardPresenter
import app.image.BitmapUtils
import sdk.base.core.util.DialogUtils
import b.b.a.v.UploadHelper
import app.util.Logger
import app.util.PermissionHelper
import app.util.AppExecutors

import com.google.gson.Gson
import com.shargoodata.tf.TensorflowUtils
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax

import java.io.File

import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.CameraBridgeViewBase
import org.opencv.android.JavaCameraView
import com.garvorix.max_library.view.TextJavaCamerView
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Rect

class IdCardActivity : BaseActivity<IdCardPresenter>() {
    /**
     * Incremented on the camera thread and reset to 0 when a frame is dispatched and after a front
     * capture, so recognition is tried at most once per ten callbacks.
     */
    var frameCount: Int = 0

    /**
     * Set by handleResult for type "0" and "1" respectively; both must be true before the result
     * is delivered and the activity finishes.
     */
    var faceCaptured: Boolean = false
    var emblemCaptured: Boolean = false

    /**
     * Kept until both sides are captured, then passed to the presenter for upload.
     */
    private var frontBitmap: Bitmap? = null

    private var backBitmap: Bitmap? = null

    private var modelCode: String? = null

    /**
     * Written on the pool thread only after openSession returns; until then onCameraFrame never
     * dispatches recognition.
     */
    private var modelLoaded: Boolean = false

    lateinit var tensorflowUtils: TensorflowUtils

    /**
     * The model crop and the saved-image crop, computed lazily by recognizeFrame in the rotated
     * frame's coordinates.
     */
    private lateinit var rectidcard: Rect
    private lateinit var saveidcard: Rect

    /**
     * Each counter stops at 1, so saveIdCard writes at most one negative sample per side per
     * activity instance; the retry path in handleResult does not reset them.
     */
    @Volatile
    private var frontSavedCount = 0
    @Volatile
    private var backSavedCount = 0

    private var animatorSet: AnimatorSet? = null

    /**
     * True while the front thumbnail animation runs, pausing recognition for its 1000 ms.
     */
    @Volatile
    var animating: Boolean = false

    val tag: String = "IdCardActivity"

    /**
     * True until a sharp, aligned front is saved; while true, back-classified frames are ignored
     * and negative samples are filed as front.
     */
    @Volatile
    var frontPending = true

    private var currentData: DataBean = DataBean()

    /**
     * Empty means that side is not yet captured; recognizeFrame saves only while it is empty, and
     * the retry dialog resets both paths.
     */
    @Volatile
    var frontImagePath = ""

    @Volatile
    var backImagePath = ""

    private val openCvCallback = object : BaseLoaderCallback(this) {

        // Any status other than SUCCESS leaves the camera disabled. requestCameraPermissions also
        // calls this directly with SUCCESS when initDebug succeeds.
        override fun onManagerConnected(status: Int) {
            // 0 为 OpenCV 加载成功
            if (status == LoaderCallbackInterface.SUCCESS) {
                super.onManagerConnected(status)
                findViewById<JavaCameraView>(R.id.camera).setFocusable(true)
                findViewById<JavaCameraView>(R.id.camera).setCameraPermissionGranted()
                findViewById<JavaCameraView>(R.id.camera).enableView()
            }
        }
    }

    private val cameraViewListener = object : CameraBridgeViewBase.CvCameraViewListener2 {
        // Runs on the camera thread for every preview frame and must return the Mat to display;
        // with counts 1 to 10, the tenth call dispatches recognition and resets the count.
        override fun onCameraFrame(inputFrame: CameraBridgeViewBase.CvCameraViewFrame?): Mat {
            frameCount++

            val src = inputFrame?.rgba() ?: Mat()

            if (frameCount>=10 && !animating && modelLoaded) {
                frameCount = 0

                Logger.debug(tag, "相机数据回调")
                // Recognition runs on a background thread and works on a clone, taken here before
                // the camera writes its next frame into src's buffer, so src can be returned to the
                // preview unchanged. The task releases the clone.
                val captured = src.clone()
                AppExecutors.getInstance().fixedPool.execute {
                    val dst = Mat()
                    // Rotation swaps width and height, e.g. 640x480 becomes 480x640, so both crop
                    // rectangles are computed against the rotated image.
                    Core.rotate(captured, dst, Core.ROTATE_90_CLOCKWISE)
                    captured.release()
                    recognizeFrame(dst)

                    dst.release()
                }
            }


            return src
        }

        override fun onCameraViewStarted(w: Int, h: Int) {
        }

        override fun onCameraViewStopped() {
        }

    }


    override fun createPresenter(): IdCardPresenter {
        return IdCardPresenter()
    }


    override fun getLayoutId(): Int {
        return R.layout.activity_id_card
    }


    /**
     * On grant, OpenCV is initialised statically or, failing that, asynchronously; on denial the
     * activity finishes. The retry dialog calls this again to re-enable the camera disabled after
     * the back capture.
     */
    private fun requestCameraPermissions(){
        requestPermissionsBase(object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                if (!OpenCVLoader.initDebug()) {
                    OpenCVLoader.initAsync("3.4.11", applicationContext, openCvCallback)
                } else {
                    openCvCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
                }
            }

            override fun onDenied(state: Int) {
                finish()
            }

        }, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }
    /**
     * Touches views, so it is called from runOnUiThread after the front is captured.
     */
    fun showBackSideTip() {
        findViewById<ImageView>(R.id.iv_guohui).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.iv_renxiang).visibility = View.GONE
        findViewById<TextView>(R.id.tv_msg_text).text="请将身份证反面与边框对齐"
    }
    /**
     * The session is closed only if loadModel created the TensorflowUtils instance; reading an
     * uninitialised lateinit would throw.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (findViewById<JavaCameraView>(R.id.camera) != null) {
            findViewById<JavaCameraView>(R.id.camera).disableView()
            findViewById<TextJavaCamerView>(R.id.camera).releaseCamera()
        }

        if (::tensorflowUtils.isInitialized) {
            val result = tensorflowUtils.closeSession()
            Logger.debug(tag, "释放模型资源$result")
        }
    }

    /**
     * The view starts at the iv_round guide's size and offset and animates back to its own place;
     * e.g. guide height 600 and view height 150 give a starting scaleY of 4.0. The listener keeps
     * animating true for the whole second.
     */
    fun startAnimation(view: View) {
        animatorSet = AnimatorSet()
        val translationY = ObjectAnimator.ofFloat(
            view, "translationY",
            -view.top.toFloat() + findViewById<ImageView>(R.id.iv_round).top + findViewById<ImageView>(
                R.id.iv_round
            ).height / 2, 0f
        )
        val translationX = ObjectAnimator.ofFloat(
            view, "translationX",
            -view.left.toFloat() + findViewById<ImageView>(R.id.iv_round).height / 2, 0f
        )
        val scaleY = ObjectAnimator.ofFloat(
            view,
            "scaleY",
            findViewById<ImageView>(R.id.iv_round).height.toFloat() / view.height, 1f
        )
        val scaleX = ObjectAnimator.ofFloat(
            view,
            "scaleX",
            findViewById<ImageView>(R.id.iv_round).width.toFloat() / view.width, 1f
        )

        animatorSet!!.playTogether(translationY, translationX, scaleX, scaleY)
        animatorSet!!.setDuration(1000)

        animatorSet!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                animating = false
            }

            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                animating = true
            }
        })
        animatorSet!!.start()
    }



    //保存负样本，正反面各保存一次
    fun saveIdCard(mat: Mat) {
        // Returns before allocating anything once both sides have a sample.
        if (frontSavedCount >= 1 && backSavedCount >= 1) {
            return
        }

        val unBitmap =
            Bitmap.createBitmap(saveidcard.width, saveidcard.height, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(Mat(mat, saveidcard), unBitmap)

        // The side comes from frontPending; if that side already has a sample, the method returns
        // without uploading. Fixed file names are used.
        val samplePath = if (frontPending && frontSavedCount < 1) {
            frontSavedCount++
            BitmapUtils.saveBitmap(unBitmap, "idcard_front.jpg")
        } else if (!frontPending && backSavedCount < 1) {
            backSavedCount++
            BitmapUtils.saveBitmap(unBitmap, "idcard_back.jpg")
        } else {
            return
        }


        // The upload result is only logged; a failed upload does not reset the counters.
        UploadHelper.upload(File(samplePath), "idCard") { code ->
            Logger.debug(tag, "负样本采集$code")
        }


    }


    /**
     * The listener is set before permissions are requested, so it receives frames as soon as the
     * view is enabled.
     */
    override fun initView(savedInstanceState: Bundle?) {
        findViewById<JavaCameraView>(R.id.camera).setCvCameraViewListener(cameraViewListener)
        p.requestSdkConfig("idcard_ocr_sdk")

        findViewById<ImageView>(R.id.iv_close).setOnClickListener{
            finish()
        }

        requestCameraPermissions()

    }

    /**
     * A null or empty configuration is ignored. Otherwise the session opens on the pool and
     * modelLoaded is set afterwards. Elapsed time is logged in whole seconds by integer division,
     * e.g. 2500 ms logs 2s.
     */
    fun loadModel(configuration: String?, code: String) {
        if (configuration != null && configuration.isNotEmpty()) {
            AppExecutors.getInstance().fixedPool.execute {
                Logger.debug(tag, "回调了加载模型子线程")
                modelCode = code
                Logger.info(tag, "开始加载身份证模型～")
                val startTime = System.currentTimeMillis()
                if (!::tensorflowUtils.isInitialized) {
                    tensorflowUtils = TensorflowUtils()
                }

                val result = tensorflowUtils.openSession(configuration)
                val endTime = System.currentTimeMillis()

                Logger.info(tag, "加载模型结束～$result,耗时${(endTime - startTime) / 1000}s$code")
                modelLoaded = true
            }
            Logger.debug(tag, "回调了加载模型$configuration")
        }
    }

    /**
     * Runs on a pool thread. The rectangles are recomputed while either is uninitialised or has
     * zero height, or the model crop has zero width.
     */
    fun recognizeFrame(dst: Mat) {
        if (!(::rectidcard.isInitialized && ::saveidcard.isInitialized
                    && rectidcard.width > 0 && rectidcard.height > 0
                    && saveidcard.height > 0)
        ) {

            // 计算取图范围。
            rectidcard = BitmapUtils.getCenterPreviewRect(
                findViewById<JavaCameraView>(R.id.camera),
                findViewById<ImageView>(R.id.iv_round), dst
            )

            saveidcard = BitmapUtils.getCenterPreviewRect(
                findViewById<JavaCameraView>(R.id.camera),
                findViewById<ImageView>(R.id.iv_round_alpha), dst
            )


        }

        // The submat shares dst's pixels, so no copy is made before conversion.
        val crop = Mat(dst, rectidcard)
        val idBitmap = Bitmap.createBitmap(rectidcard.width, rectidcard.height, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(crop, idBitmap)

        // Every crop is resized to a fixed 400x240 before base64 encoding, whatever the guide's
        // size.
        val scale = Bitmap.createScaledBitmap(idBitmap, 400, 240, true)

        val stringData = BitmapUtils.bitmapToBase64(scale)

        val runSession = tensorflowUtils.runSession(stringData, 0)

        Logger.debug(tag, "身份证返回的数据为:$runSession")
        val split = runSession.split(",")

        // Exactly 13 values are expected: five class scores, then the eight values that
        // isCardAligned checks.
        if (split.size!=13) {
            Logger.debug(tag,"返回数据长度不够认为数据不规范:$runSession")
            return
        }

        val subList = split.subList(0, 5)
        // indexOf returns the first match, so ties go to the lower index; e.g.
        // "0.1,0,0,0.8,0.1,..." gives index 3, the front branch. A non-numeric value makes toFloat
        // throw on the pool thread.
        val maxOf = subList.maxByOrNull { num -> num.toFloat() }
        Logger.debug(tag, "条件满足条件为:$subList  $maxOf 第几位满足：${subList.indexOf(maxOf)}")
        // 3 为正面，4 为反面
        when (subList.indexOf(maxOf)) {
            3 -> {
                // When this returns false, isCardAligned has already saved a negative sample.
                if (isCardAligned(split, dst)) {
                    if (frontImagePath.isEmpty()) {
                        //图像截剪
                        val bitmap =
                            Bitmap.createBitmap(saveidcard.width, saveidcard.height, Bitmap.Config.ARGB_8888)
                        Utils.matToBitmap(Mat(dst, saveidcard), bitmap)

                        // 判断图像模糊
                        val blurImage = BitmapUtils().isBlurred(bitmap)
                        if (blurImage) {
                            Logger.debug("TAG","图片模糊")
                            // Returning leaves frontImagePath empty, so a later sharp frame can
                            // still be captured.
                            return
                        }

                        this.frontBitmap = bitmap

                        val savePicFrontPath = BitmapUtils.saveBitmap(bitmap, System.currentTimeMillis().toString() + "_all.jpg")

                        this.frontImagePath = savePicFrontPath

                        Logger.debug(tag, "保存的值为正面:$split")
                        runOnUiThread {
                            val imageView = findViewById<ImageView>(R.id.iv_id_fount)
                            startAnimation(imageView)
                            showBackSideTip()
                            findViewById<ImageView>(R.id.iv_id_fount).setImageBitmap(bitmap)
                        }

                        // frontPending stays true for the whole 2-second pause, so no back capture
                        // can happen before it ends.
                        Thread.sleep(2000)
                        frameCount = 0
                        frontPending = false
                    }
                }
            }

            4 -> {
                // A back frame counts only after the front is done, when the card is aligned and
                // no back is saved yet.
                if (!frontPending && isCardAligned(split, dst) && backImagePath.isEmpty()) {

                    val bitmap1 =
                        Bitmap.createBitmap(saveidcard.width, saveidcard.height, Bitmap.Config.ARGB_8888)
                    Utils.matToBitmap(Mat(dst, saveidcard), bitmap1)
                    Logger.debug(tag, "保存的值为反面:$split")

                    // 判断图像模糊
                    val blurImage = BitmapUtils().isBlurred(bitmap1)
                    if (blurImage) {
                        Logger.debug("TAG","图片模糊")
                        return
                    }

                    this.backBitmap = bitmap1

                    val savePicBackPath = BitmapUtils.saveBitmap(bitmap1, "${System.currentTimeMillis()}_all.jpg")
                    this.backImagePath = savePicBackPath

                    runOnUiThread {
                        findViewById<ImageView>(R.id.iv_id_break).setImageBitmap(bitmap1)
                        // Disabling the camera stops further frames being dispatched once both
                        // sides are in hand.
                        findViewById<JavaCameraView>(R.id.camera).disableView()
                    }
                    Thread.sleep(500)

                    val frontBitmap = frontBitmap
                    val backBitmap = backBitmap

                    if (frontImagePath.isNotEmpty() && backImagePath.isNotEmpty() && frontBitmap != null && backBitmap != null) {
                        // The type strings "0" and "1" are the ones handleResult uses to decide
                        // which fields to copy.
                        p.uploadIdCard(frontBitmap, "0")
                        p.uploadIdCard(backBitmap, "1")
                        showLoading()
                    }
                }
            }

            else -> {

            }
        }
    }

    /**
     * flag tests indices 5 to 8 and pass tests 9 to 12, each against fixed bands; e.g. split[7] of
     * 0.85 passes and 0.95 fails. Any failure saves a negative sample of mat before returning
     * false. The caller's size check of 13 keeps the indices in range.
     */
    fun isCardAligned(split: List<String>, mat: Mat): Boolean {
        val flag =
            split[5].toFloat() > 0.1 && split[6].toFloat() > 0.1 && split[6].toFloat() < 0.9 && split[7].toFloat() > 0.8 && split[7].toFloat() < 0.9 && split[8].toFloat() > 0.1
        val pass =
            split[9].toFloat() > 0.1 && split[10].toFloat() > 0.8 && split[10].toFloat() < 0.9 && split[11].toFloat() > 0.8 && split[11].toFloat() < 0.9 && split[12].toFloat() > 0.8 && split[12].toFloat() < 0.9
        return if (flag && pass) {
            true
        } else {
            saveIdCard(mat)
            false
        }
    }


    /**
     * On failure, confirming clears the captured paths and flags and restarts the camera, while
     * cancelling or dismissing the dialog finishes the activity; the negative-sample counters keep
     * their values.
     */
    fun handleResult(img: Bitmap, res: IdCardResultBean, type: String) {
        if (!res.success) {
            stopLoading()
            DialogUtils.showDialog(
                context,
                0,
                "身份证识别错误",
                res.message,
                "重新采集",
                object : DialogUtils.DialogCallback {

                    override fun onConfirm() {
                        frontImagePath = ""
                        backImagePath = ""
                        frontPending = true
                        faceCaptured = false
                        emblemCaptured = false
                        requestCameraPermissions()
                    }

                    override fun onCancel() {
                        finish()
                    }

                    override fun onClose() {
                    }

                }
            ).setOnCancelListener {
                finish()
            }
            return
        }

        // Type "1" supplies the validity and issuer fields, type "0" the personal fields; any
        // other type changes nothing but can still complete delivery if both flags are already
        // set.
        if (type == "1") {
            emblemCaptured = true
            currentData.valid_date = res.data.valid_date
            currentData.issued_by = res.data.issued_by
        } else if (type == "0") {
            faceCaptured = true
            currentData.id_no = res.data.id_no
            currentData.name = res.data.name
            currentData.address = res.data.address
            currentData.gender = res.data.gender
            currentData.race = res.data.race
            currentData.birth = res.data.birth
        }


        // The callback is optional, yet the activity finishes whether or not a receiver is set.
        if (faceCaptured && emblemCaptured) {
            stopLoading()
            val idcard = GarvoRixMax.idcard
            idcard?.onSuccess(Gson().toJson(currentData))
            finish()
        }
    }
}
