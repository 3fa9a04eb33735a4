/*
 * Draws a red quadrilateral outline from eight coordinates scaled by the view's width and height,
 * plus an optional yellow message rotated 90 degrees about the centre. setRectPoints and msg both
 * call postInvalidate, so the next onDraw picks up the new values.
 */
package com.garvorix.max_library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import app.util.Logger

/**
 * 绘制矩形的view
 */
class Rect3 @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs, 0) {
    /**
     * 边框画笔
     */
    lateinit var mPaint: Paint

    /**
     * 矩形的点的点集
     */
    lateinit var points: FloatArray

    /**
     * 矩形
     */
    lateinit var rect: Rect

    var msg: String = ""
        set(value) {
            // Skips the redraw when the text is unchanged.
            if (field == value) {
                return
            }
            field = value
            postInvalidate()
        }

    /**
     * 画笔
     */
    private val textPaint = Paint()

    /**
     * 初始化画笔
     * 边框画笔
     */
    init {
        initTextPaint()
        points = FloatArray(8)
        rect = Rect()
        mPaint = Paint()
        mPaint.color = Color.RED
        mPaint.strokeWidth = 5f
        mPaint.style = Paint.Style.STROKE
    }

    fun initTextPaint() {
        textPaint.color = Color.rgb(255, 245, 2)//字体颜色
        // Converts 20sp to pixels so the text follows the user's font size setting.
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics)
        //设置字体居中
        textPaint.textAlign = Paint.Align.CENTER
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val pa = Path()
        // Arrays shorter than eight values draw no outline, only the message.
        if (points.size >= 8) {
            // 按 0，1，3，2 的顺序连接四个点
            pa.moveTo(points[0] * width, points[1] * height)
            pa.lineTo(points[0] * width, points[1] * height)
            pa.lineTo(points[2] * width, points[3] * height)
            // Pair 3 is visited before pair 2, so corners given as top-left, top-right,
            // bottom-left, bottom-right form an outline that does not cross itself; on a 100x200
            // view the pair (1, 1) maps to (100, 200).
            pa.lineTo(points[6] * width, points[7] * height)
            pa.lineTo(points[4] * width, points[5] * height)
            pa.close() //封闭
            //绘制路径,即四边形
            canvas?.drawPath(pa, mPaint)
        }
        if (msg.isNotEmpty()) {
            //每次绘制前先保存
            canvas?.save()
            //画布平移一半，中心点
            canvas?.translate(width / 2f, height / 2f)
            //旋时针转90度
            canvas?.rotate(90f)
            canvas?.drawText(
                    msg,
                    0f,
                    0f,
                    textPaint
            )
            canvas?.restore()
            Logger.debug("Rect3", "绘制完成")
        }
    }

    fun setRectPoints(floatArray: FloatArray) {
        // Keeps the caller's array itself, so later changes to it show on the next redraw.
        points = floatArray
        postInvalidate()
    }
}
