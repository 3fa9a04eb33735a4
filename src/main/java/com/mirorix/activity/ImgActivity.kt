/*
 * Full-screen preview of one captured image, opened through start with its index, file path and
 * whether re-capture is allowed. start keeps the calling ReceiptCaptureActivity in a companion
 * field, and the right-hand button uses it to remove the current capture before closing the
 * preview.
 */
package com.mirorix.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.mirorix.R
import com.mirorix.base.AbsLoadActivity
import com.mirorix.camera.ReceiptCaptureActivity

class ImgActivity : AbsLoadActivity() {

    companion object {
        /**
         * Holds the last ReceiptCaptureActivity that called start; a call from any other Context
         * leaves the old value in place.
         */
        var currentActivity : ReceiptCaptureActivity? = null
        fun start(context: Context,currentImg:Int,imgPath: String,isRecapture: Boolean) {
            if(context is ReceiptCaptureActivity){
                currentActivity = context
            }
            val intent = Intent(context, ImgActivity::class.java)
            intent.putExtra("currentImg",currentImg)
            intent.putExtra("imgPath",imgPath)
            intent.putExtra("isRecapture",isRecapture)
            context.startActivity(intent)
        }
    }

    override fun getExtraLayoutId(): Int = R.layout.activity_img

    override fun initViews(savedInstanceState: Bundle?) {
        // 隐藏 title 栏
        mBaseBinding.titleView.visibility = View.GONE
        val imgPath = intent.getStringExtra("imgPath")
        val currentImg = intent.getIntExtra("currentImg",0)
        // Defaults to true, so the re-capture button stays visible when the extra is missing.
        val isRecapture = intent.getBooleanExtra("isRecapture",true)
        if(!isRecapture){
            val tvRight = findViewById<TextView>(R.id.tv_right)
            tvRight.visibility = View.GONE
        }
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        // For example, currentImg 2 shows "当前第2 张".
        tvTitle.text = "当前第"+currentImg+" 张"
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            // If no ReceiptCaptureActivity has called start, this only closes the preview.
            currentActivity?.removeCurrentCapture()
            finish()
        }
        Glide.with(this).load(imgPath).into(findViewById<ImageView>(R.id.iv_content))
    }
}
