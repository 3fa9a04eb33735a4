package com.garvorix.max_library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.SurfaceHolder

import org.opencv.android.JavaCameraView

class TextJavaCamerView constructor(context: Context, attrs: AttributeSet) : JavaCameraView(context, attrs) {
    /**
     * 画笔
     */
    private val paint = Paint()

    init {
        initPaint()
    }


    fun initPaint() {
        paint.color = Color.rgb(255, 245, 2)//字体颜色
        paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics)
        //设置字体居中
        paint.textAlign = Paint.Align.CENTER
    }

    /**
     * Degrees, clockwise, about the view centre.
     */
    var msgTextRotate = 0//要绘制文字的角度
    var msg = ""
        set(value) {
            if (field == value) {
                return
            }
            field = value
            postInvalidate()
        }

    /**
     * Restoring afterwards keeps the translation and rotation from carrying into later drawing.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (msg.isNotEmpty()) {
            //每次绘制前先保存
            canvas.save()
            //画布平移一半  中心点
            canvas.translate(width / 2f, height / 2f)
            //按设定角度旋转
            canvas.rotate(msgTextRotate.toFloat())
            canvas.drawText(
                    msg,
                    0f,
                    0f,
                    paint
            )
            //根据save还原画布
            canvas.restore()
        }
    }

    /**
     * The msg setter already redraws on change; this call also redraws when the text is unchanged.
     */
    fun setMsgHorizontal(msg: String) {
        this.msg = msg
        postInvalidate()
    }


    /**
     * SurfaceView skips onDraw by default; this enables the text overlay once the surface exists.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        super.surfaceCreated(holder)
        //设置view开始绘制  让onDraw() 可以用，随时可用
        setWillNotDraw(false)
    }

    /**
     * Does not invalidate, so the new angle shows on the next redraw.
     */
    fun setTextAngle(angle: Int) {
        this.msgTextRotate = angle
    }

}
