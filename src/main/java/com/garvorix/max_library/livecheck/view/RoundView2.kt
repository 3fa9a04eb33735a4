/*
 * An image view subclass that paints over its area with colorFill, leaving a centred circle clear
 * when radius is positive. It also fills the top-left corner outside a quarter arc so that corner
 * looks rounded. Colour and both radii come from the RoundView2 styleable attributes. The
 * two-argument constructor reads them through the three-argument one and only then builds
 * outSidePaint. onDraw draws the circle mask first and the corner wedge second, both with that
 * same paint.
 */
package com.garvorix.max_library.livecheck.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.util.AttributeSet
import android.util.TypedValue

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView

import app.util.Logger

import com.garvorix.max_library.R

/**
 *
 * 描述:颜色、半径和左上角圆角半径都可以由使用者在xml中设置
 */
class RoundView2 : AppCompatImageView {
    val TAG = "RoundView2"
    /**
     * 颜色
     */
    var colorFill = 0
    /**
     * 半径
     */
    var radius = 0f
    /**
     * 左上角圆角半径
     */
    var radius_left_top = 0f
    /**
     * 宽度
     */
    var mWidth = 0
    /**
     * 高度
     */
    var mHeight = 0
    /**
     * Replaced in initPaint. Only construction through the two-argument constructor calls it, so
     * only then does the paint carry colorFill.
     */
    var outSidePaint = Paint()

    /**
     * Chains to the two-argument constructor, so initPaint still runs on this path.
     */
    constructor(context: Context) : this(context, null) {
        Logger.debug(TAG,"一个参数的")
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
        Logger.debug(TAG,"两个参数的")
        // Runs after the three-argument body has finished, when colorFill has already been read.
        initPaint()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context?.obtainStyledAttributes(attrs, R.styleable.RoundView2)
        colorFill = typedArray!!.getColor(R.styleable.RoundView2_colorFill, -1)
        // Both radii are read as plain floats: radius is used directly as pixels, while
        // radius_left_top is later converted from dp.
        radius = typedArray.getFloat(R.styleable.RoundView2_radius,0f)
        radius_left_top = typedArray.getFloat(R.styleable.RoundView2_radius_left_top,0f)
        Logger.debug(TAG,"三个参数的 color=$colorFill radius=$radius")
    }

    fun initPaint() {
        outSidePaint = Paint()
        outSidePaint.color = colorFill
        outSidePaint.isAntiAlias = true
        outSidePaint.style = Paint.Style.FILL
    }

    @RequiresApi(LOLLIPOP)
    fun drawArcPath(canvas: Canvas) {
        Logger.debug(TAG, "使用5.0的API绘制")
        val path = Path()
        path.moveTo(width / 2f + radius, height / 2f)
        // Same mask as in RoundView: a clockwise circle plus a rectangle traced the other way, so
        // the winding fill leaves the disc clear and fills the rest.
        path.addArc(width / 2f - radius, height/ 2f- radius, width / 2f + radius, height / 2f+radius, 0f, 360f)
        path.lineTo(width.toFloat(), 0f)
        path.lineTo(0f, 0f) // 左上
        path.lineTo(0f, height.toFloat()) // 左下
        path.lineTo(width.toFloat(), height.toFloat()) // 右下
        path.lineTo(width.toFloat(), 0f) // 回右上
        path.close()
        canvas.drawPath(path, outSidePaint)
    }

    fun drawBezierPath(canvas: Canvas) {
        Logger.debug(TAG, "使用贝塞尔绘制")

        val recCircleTemp = 0.5522848f // 用三次贝塞尔曲线近似四分之一圆弧时的控制点系数
        // Example: radius 80 gives control offsets of about 44.2 px.
        val radiusNew = radius * recCircleTemp // 控制点到相邻顶点的距离
        // 起始点（右）顺时针旋转
        val vertexDots = floatArrayOf(
            width / 2f + radius, height / 2f,
            width / 2f, height / 2f + radius,
            width / 2f - radius, height / 2f,
            width / 2f, height / 2f - radius
        )

        // 每段曲线两个控制点，共 8 个控制点
        val bezierControlDots = floatArrayOf(
            // 右侧
            vertexDots[0], vertexDots[1] + radiusNew,
            vertexDots[2] + radiusNew, vertexDots[3],

            // 下侧
            vertexDots[2] - radiusNew, vertexDots[3],
            vertexDots[4], vertexDots[5] + radiusNew,

            // 左侧
            vertexDots[4], vertexDots[5] - radiusNew,
            vertexDots[6] - radiusNew, vertexDots[7],

            // 上侧
            vertexDots[6] + radiusNew, vertexDots[7],
            vertexDots[0], vertexDots[1] - radiusNew // 终点
        )

        // 四条贝塞尔曲线组成封闭图形
        val bezierPath = Path()
        // Curves go right, bottom, left, top, the same clockwise direction as the arc version, so
        // the rectangle added below cuts the same hole.
        bezierPath.moveTo(vertexDots[0], vertexDots[1]) // 移动画笔，定位起始点
        bezierPath.cubicTo(
            bezierControlDots[0], bezierControlDots[1], bezierControlDots[2],
            bezierControlDots[3], vertexDots[2], vertexDots[3]
        ) // 画右下方的曲线
        bezierPath.cubicTo(
            bezierControlDots[4], bezierControlDots[5], bezierControlDots[6],
            bezierControlDots[7], vertexDots[4], vertexDots[5]
        ) // 画左下方的曲线
        bezierPath.cubicTo(
            bezierControlDots[8], bezierControlDots[9], bezierControlDots[10],
            bezierControlDots[11], vertexDots[6], vertexDots[7]
        ) // 画左上方的曲线
        bezierPath.cubicTo(
            bezierControlDots[12], bezierControlDots[13], bezierControlDots[14],
            bezierControlDots[15], vertexDots[0], vertexDots[1]
        ) // 画右上方的曲线

        bezierPath.lineTo(width.toFloat(), 0f)
        bezierPath.lineTo(0f, 0f) // 左上
        bezierPath.lineTo(0f, height.toFloat()) // 左下
        bezierPath.lineTo(width.toFloat(), height.toFloat()) // 右下
        bezierPath.lineTo(width.toFloat(), 0f) // 回右上
        bezierPath.close()
        canvas.drawPath(bezierPath, outSidePaint)
    }

    fun drawRoundShape(canvas: Canvas) {
        // A radius of 0 skips the mask entirely. onMeasure keeps 0, since it only replaces
        // negative or oversized values.
        if (radius>0) {
            if (Build.VERSION.SDK_INT >= LOLLIPOP) {

                drawArcPath(canvas)
            } else {
                drawBezierPath(canvas)
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        drawRoundShape(canvas!!)

        // The default of 0 also passes this test, which gives a zero-size wedge.
        if (radius_left_top >=0){
            // Shadows the field radius; this value is the dp attribute converted to pixels.
            val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,radius_left_top.toFloat(),resources.displayMetrics)
            Logger.debug("啊啊啊啊","圆角的半径为:$radius view 的宽度为$width")
            val path = Path()
            path.moveTo(radius,radius)
            // addArc starts a new contour, so the wedge runs from (0, r/2) along the arc to (r/2,
            // 0), then to the origin, and closes back. The arc's oval is r pixels wide, so the
            // visible corner radius is r/2. Example: 16 dp at density 2 gives r = 32 and an arc of
            // radius 16 px.
            path.addArc(RectF(0f,0f,radius,radius),180f,90f)
            path.lineTo(0f,0f)
            path.close()
            canvas.drawPath(path, outSidePaint!!)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = MeasureSpec.getSize(widthMeasureSpec)
        mHeight = MeasureSpec.getSize(heightMeasureSpec)
        val size = Math.min(mWidth, mHeight)
        // Example: in a 300 by 300 view, a radius of 200 or -5 becomes 150, while a radius of 0
        // stays 0 and leaves no mask.
        if (radius < 0 || radius >= size / 2f) {
            radius = size / 2f
        }
    }

}
