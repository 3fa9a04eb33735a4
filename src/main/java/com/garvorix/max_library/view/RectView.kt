/*
 * Fills up to four optional rectangles in red, green, blue and yellow and labels them 1 to 4 in
 * white at their top-left corners. Callers assign rectF and rect1 to rect3 directly, and nothing
 * here invalidates on assignment, so a redraw must be requested separately. onDraw runs before
 * children are drawn, so the rectangles sit beneath any child views. The single fill paint is
 * shared and recoloured before each rectangle, so the grey it starts with is never drawn.
 */
package com.garvorix.max_library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.RelativeLayout

import app.util.Logger

class RectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        RelativeLayout(context, attrs, 0) {
    val TAG = "RectView"
    var rectF: RectF? = null
    var radius = 0f
    var rect1: Rect? = null
    var rect2: Rect? = null
    var rect3: Rect? = null
    val paint: Paint
    val whitePaint: Paint

    init {
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics)
        paint = Paint()
        //设置画笔颜色字体画笔
        whitePaint = Paint()
        //设置画笔颜色
        paint.color = Color.parseColor("#CC575757")
        paint.style = Paint.Style.FILL
        //设置画笔颜色
        whitePaint.color = Color.parseColor("#ffffff")
        //设置字体大小
        whitePaint.textSize = 20F
        //设置字体加粗
        whitePaint.isFakeBoldText = true
        // A layout skips onDraw unless told it draws.
        setWillNotDraw(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (rectF != null) {
            paint.color = Color.parseColor("#ff0000")
            canvas?.drawRect(rectF!!, paint)
            // drawText takes y as the text baseline, so each label sits just above its rectangle's
            // top edge.
            canvas?.drawText(
                    1.toString(),
                    rectF!!.left,
                    rectF!!.top,
                    whitePaint
            )
            // A fixed 50 by 50 square at (100, 100), also red and labelled 1, is drawn whenever
            // rectF is set.
            canvas?.drawRect(Rect(100, 100, 150, 150), paint)
            canvas?.drawText(
                    1.toString(),
                    100f,
                    100f,
                    whitePaint
            )
            Logger.debug(TAG, "绘制左上角坐标$rectF")
        }
        if (rect1 != null) {
            paint.color = Color.parseColor("#00ff00")
            canvas?.drawRect(rect1!!, paint)
            // The Rect's int coordinates are converted to float for drawText.
            canvas?.drawText(
                    2.toString(),
                    rect1!!.left.toFloat(),
                    rect1!!.top.toFloat(),
                    whitePaint
            )
            Logger.debug(TAG, "绘制左上角坐标$rect1")
        }
        if (rect2 != null) {
            paint.color = Color.parseColor("#0000ff")
            canvas?.drawRect(rect2!!, paint)
            canvas?.drawText(
                    3.toString(),
                    rect2!!.left.toFloat(),
                    rect2!!.top.toFloat(),
                    whitePaint
            )
            Logger.debug(TAG, "绘制左上角坐标$rect2")
        }
        if (rect3 != null) {
            paint.color = Color.parseColor("#FFEB3B")
            canvas?.drawRect(rect3!!, paint)
            canvas?.drawText(
                    4.toString(),
                    rect3!!.left.toFloat(),
                    rect3!!.top.toFloat(),
                    whitePaint
            )
            Logger.debug(TAG, "绘制左上角坐标$rect3")
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
    }
}
