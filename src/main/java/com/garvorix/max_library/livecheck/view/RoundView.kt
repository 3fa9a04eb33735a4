/*
 * Draws a mask that fills everything outside a centred circle with colorFill and leaves the circle
 * clear. Over the mask it can draw a grey message banner and a red stroke of mouthPath. Colour and
 * radius come from the RoundView styleable attributes in the constructor, which then builds the
 * paints. onMeasure clamps radius to the view. onDraw uses the arc path on API 21 and later, or a
 * four-curve Bezier circle before that.
 */
package com.garvorix.max_library.livecheck.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

import androidx.annotation.RequiresApi

import app.util.Logger

import com.garvorix.max_library.R

class RoundView : View {

    val TAG = "RoundView"
    /**
     * 颜色
     */
    var colorFill = 0
    /**
     * 半径
     */
    var radius = 0f
    /**
     * 宽度
     */
    var mWidth = 0
    /**
     * 高度
     */
    var mHeight = 0
    /**
     * Fill for the area outside the circle. initPaints copies colorFill into it once, so changing
     * colorFill later has no effect until initPaints runs again.
     */
    private val outSidePaint = Paint()
    val paint = Paint()
    private val textPaint = Paint()
    var msg = ""
        set(value) {
            // Equal values return early, so setting the same message again causes no extra redraw.
            if (field == value) return
            field = value
            postInvalidate()
        }
    /**
     * Consumed by onDraw: stroked red for one pass and then set back to null, so it must be
     * assigned again for each frame it should appear in.
     */
    var mouthPath: Path?=null

    constructor(context: Context?):this(context,null)
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context?.obtainStyledAttributes(attrs, R.styleable.RoundView)
        // Defaults to white when the attribute is absent. The radius below is read as a plain
        // float with no dp conversion and is used directly as pixels.
        colorFill = typedArray!!.getColor(R.styleable.RoundView_colorFill,Color.WHITE)
        radius = typedArray.getFloat(R.styleable.RoundView_radius,0f)
        Logger.debug(TAG,"三个参数的 color=$colorFill radius=$radius")
        // Must run after the attributes are read, because outSidePaint takes colorFill at this
        // point.
        initPaints()
    }

    fun initPaints(){
        outSidePaint.color = colorFill
        outSidePaint.isAntiAlias = true
        outSidePaint.style = Paint.Style.FILL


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


    @RequiresApi(LOLLIPOP)
    fun drawArcPath(canvas: Canvas) {
        Logger.debug(TAG, "使用5.0的API绘制")
        val path = Path()
        path.moveTo(width / 2f + radius, height / 2f)
        // The full circle is traced clockwise on screen, and the rectangle that follows runs the
        // other way. Under the default winding fill the disc gets winding zero and stays clear,
        // while everything out to the edges is filled.
        path.addArc(width / 2f - radius, height/ 2f- radius, width / 2f + radius, height / 2f+radius, 0f, 360f)
        // This line from the circle's right edge to the top-right corner is walked back by the
        // closing segment, so it adds no area.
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
        // Example: radius 100 puts each control point about 55.2 px from its vertex along the
        // tangent.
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
        // Vertices run right, bottom, left, top, which is clockwise on screen with y pointing
        // down. This matches the arc version, so the same rectangle leaves the disc empty.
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

        // Same reversed rectangle as in drawArcPath, joined to the curve's end at the right
        // vertex.
        bezierPath.lineTo(width.toFloat(), 0f)
        bezierPath.lineTo(0f, 0f) // 左上
        bezierPath.lineTo(0f, height.toFloat()) // 左下
        bezierPath.lineTo(width.toFloat(), height.toFloat()) // 右下
        bezierPath.lineTo(width.toFloat(), 0f) // 回右上
        bezierPath.close()
        canvas.drawPath(bezierPath, outSidePaint)
    }

    /**
     * Both branches draw the same mask; the API level only decides which path builder is used.
     */
    fun drawRoundShape(canvas: Canvas) {
        if (Build.VERSION.SDK_INT >= LOLLIPOP) {
            drawArcPath(canvas)
        } else {
            drawBezierPath(canvas)
        }
    }

    @RequiresApi(LOLLIPOP)
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The outside fill goes first, so the banner and its text are drawn over it.
        drawRoundShape(canvas!!)

        // Both the banner and the text are drawn only when msg has non-whitespace text, and they
        // sit on top of the mask drawn just before.
        if (msg.isNotBlank()){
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


        // A new stroke Paint is made on every draw. Clearing mouthPath afterwards means a later
        // invalidate without a new path draws no mouth.
        mouthPath?.let {
            val mouthPaint = Paint()
            mouthPaint.style = Paint.Style.STROKE
            mouthPaint.color = Color.RED

            canvas.drawPath(it,mouthPaint)
            mouthPath = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        mWidth = MeasureSpec.getSize(widthMeasureSpec)
        mHeight = MeasureSpec.getSize(heightMeasureSpec)
        val size = Math.min(mWidth, mHeight)
        // Example: a 400 by 600 view has size 400, so a radius of 0 or 250 becomes 200 while 150
        // is kept. A radius set here stays on later measures unless it is now too large.
        if (radius <= 0 || radius >= size / 2f) {
            radius = size / 2f
        }
    }

}
