/*
 * Shows an OpenCV camera preview clipped, on API 21 and later, to a rounded rectangle whose corner
 * radius is half the measured width. onMeasure sets radius before the outline provider reads it.
 * On top of the preview it draws a grey banner with centred text whenever msg is not blank, and it
 * draws the face box given to setFaceRECTDate.
 */
package com.garvorix.max_library.livecheck.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewOutlineProvider

import org.opencv.android.JavaCameraView

class RoundJavaCameraView(context: Context?, attrs: AttributeSet?): JavaCameraView(context, attrs) {
    var radius = 0f
    var faceRect: Rect?=null
    val TAG = "RoundJavaCameraView"
    val paint = Paint()
    val textPaint = Paint()
    var msg = ""
    init {
        if(Build.VERSION.SDK_INT>=21){
            outlineProvider = object :ViewOutlineProvider(){
                override fun getOutline(view: View?, outline: Outline?) {
                    val rect = Rect(0,0,view!!.measuredWidth,view!!.measuredHeight)
                    outline!!.setRoundRect(rect,radius)
                    // Clipping is switched on inside getOutline, so it only takes effect once the
                    // system has asked for the outline.
                    clipToOutline = true
                }
            }
        }

        paint.apply {
            color = Color.parseColor("#CC575757")
            style = Paint.Style.FILL
        }
        textPaint.apply {
            color = Color.parseColor("#FEFEFE")
            textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,15f,resources.displayMetrics)
            textAlign=Paint.Align.CENTER
        }
    }
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (msg.isNotBlank()){
            // The banner is 38dp tall across the full width, and the text baseline below sits 26dp
            // from the top, inside it.
            canvas?.drawRect(0f,0f,width.toFloat(),TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,38f,resources.displayMetrics),paint)
        }
        if (msg.isNotBlank()) {
            canvas?.drawText(
                msg,
                (width.toFloat() / 2),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26f, resources.displayMetrics),
                textPaint
            )
        }
        if (faceRect!=null){
            // The face box uses the same translucent grey fill as the banner, so it shows as a
            // shaded block rather than an outline.
            canvas?.drawRect(faceRect!!,paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Only the width spec is used. A 600 px wide spec gives radius 300 whatever the height, so
        // a 600 by 600 view is clipped to a full circle.
        radius = (widthMeasureSpec.let { MeasureSpec.getSize(it) } /2f)
    }

    fun setFaceRECTDate(faceRect: Rect){
        this.faceRect = faceRect
        // postInvalidate queues the redraw on the UI thread, so this can be called from a non-UI
        // thread such as the one delivering camera frames.
        postInvalidate()
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        super.surfaceCreated(holder)
        // A SurfaceView does not draw by default. Clearing willNotDraw here lets onDraw run so the
        // banner and face box appear.
        setWillNotDraw(false)
    }

    /** Public, so the screen can let the camera go when it is destroyed. */
    public override fun releaseCamera() {
        super.releaseCamera()
    }
}
