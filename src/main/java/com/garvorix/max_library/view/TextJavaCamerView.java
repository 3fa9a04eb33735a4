package com.garvorix.max_library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.SurfaceHolder;

import org.opencv.android.JavaCameraView;

/**
 * OpenCV preview that draws a message over the frames, turned by the device angle. Written in
 * Java so that Kotlin callers can use both {@code msg = ...} and {@code setMsg(...)}, and read the
 * camera as {@code mCamera}.
 */
public class TextJavaCamerView extends JavaCameraView {
    /**
     * 画笔
     */
    private final Paint paint = new Paint();

    /**
     * Degrees, clockwise, about the view centre.
     */
    private int msgTextRotate = 0;//要绘制文字的角度
    private String msg = "";

    public TextJavaCamerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void initPaint() {
        paint.setColor(Color.rgb(255, 245, 2));//字体颜色
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, getResources().getDisplayMetrics()));
        //设置字体居中
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getMsgTextRotate() {
        return msgTextRotate;
    }

    public void setMsgTextRotate(int msgTextRotate) {
        this.msgTextRotate = msgTextRotate;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String value) {
        if (msg.equals(value)) {
            return;
        }
        msg = value;
        postInvalidate();
    }

    /**
     * Restoring afterwards keeps the translation and rotation from carrying into later drawing.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!msg.isEmpty()) {
            //每次绘制前先保存
            canvas.save();
            //画布平移一半  中心点
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            //按设定角度旋转
            canvas.rotate(msgTextRotate);
            canvas.drawText(msg, 0f, 0f, paint);
            //根据save还原画布
            canvas.restore();
        }
    }

    /**
     * The msg setter already redraws on change; this call also redraws when the text is unchanged.
     */
    public void setMsgHorizontal(String msg) {
        setMsg(msg);
        postInvalidate();
    }

    /**
     * SurfaceView skips onDraw by default; this enables the text overlay once the surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
        //设置view开始绘制  让onDraw() 可以用，随时可用
        setWillNotDraw(false);
    }

    /**
     * Does not invalidate, so the new angle shows on the next redraw.
     */
    public void setTextAngle(int angle) {
        this.msgTextRotate = angle;
    }

    /**
     * The camera the preview runs on, or null while it is closed (OpenCV keeps it protected).
     */
    public Camera getMCamera() {
        return mCamera;
    }

    /**
     * Public here: the screens release the camera themselves after disableView().
     */
    @Override
    public void releaseCamera() {
        super.releaseCamera();
    }

    /**
     * Torch on or off; does nothing while no camera is open. The screens call it openFlash or
     * setFlash.
     */
    public void openFlash(boolean on) {
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
    }

    public void setFlash(boolean on) {
        openFlash(on);
    }
}
