package com.garvorix.max_library.carverify

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * Guide over the certificate preview: four 60dp corner squares, each outlined green once the model
 * finds that corner of the certificate in it and white until then.
 */
class CornerGuideView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val matched = BooleanArray(4)
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics)
        isAntiAlias = true
    }

    /** Marks the matched corners; callable from any thread. */
    fun setMatchedCorners(leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        matched[0] = leftTop
        matched[1] = rightTop
        matched[2] = leftBottom
        matched[3] = rightBottom
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val side = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics)
        val w = width.toFloat()
        val h = height.toFloat()
        val lefts = floatArrayOf(0f, w - side, 0f, w - side)
        val tops = floatArrayOf(0f, 0f, h - side, h - side)
        for (i in 0..3) {
            paint.color = if (matched[i]) Color.GREEN else Color.WHITE
            canvas.drawRect(lefts[i], tops[i], lefts[i] + side, tops[i] + side, paint)
        }
    }
}
