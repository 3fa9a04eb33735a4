/*
 * Rotates a set of views to follow how the device is held, reading the accelerometer and
 * correcting for the display's current rotation. The constructor registers for sensor events at
 * once. onSensorChanged runs at most once per second and turns gravity into a quarter-turn index.
 * updateRotation maps that index to 0, 90, 180 or 270 degrees, tells the listener, and animates
 * the views only when the index has changed. unregister stops the updates.
 */
package app.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.View;

import java.util.ArrayList;

/**
 * 监听手机形态旋转
 */
public class OrientationHelper implements SensorEventListener {
    public Context context;
    public SensorManager sensorManager;
    public OrientationListener listener;
    public int lastRotation = 0;
    public int rotationAngle = 0;
    public ArrayList<View> views = new ArrayList();
    public long lastUpdate = 0;


    public OrientationHelper(Context activity, ArrayList<View> views) {
        this.context = activity;
        this.views = views;
        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    public final void updateRotation(int orientation) {
        // Index 2 is counted as 90 degrees and -1 as 270; any index not listed below leaves the
        // angle at 0.
        if (orientation == 2) orientation = 1;
        if (orientation == -1) orientation = 4;
        int angle = 0;
        switch (orientation) {
            case 0:
                angle = 0;
                break;
            case 1:
                angle = 90;
                break;
            case 3:
                angle = 180;
                break;
            case 4:
                angle = 270;
                break;
        }

        // The listener hears every handled reading, even when the orientation is unchanged.
        if (listener != null) {
            listener.onOrientationChanged(angle);
        }

        if (orientation == lastRotation) return;

        animateViews(angle);
        this.rotationAngle = angle;
        this.lastRotation = orientation;
    }

    public final void animateViews(int angle) {
        // Leaving 270 for 0, views animate to 360, so 270 to 0 turns forward 90 degrees.
        if (this.rotationAngle == 270 && angle == 0) {
            angle = 360;
        }
        for (int i = 0; i < this.views.size(); i++) {
            this.animateRotation(this.views.get(i), 300, this.rotationAngle, angle);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive within one second of the last handled one are dropped.
        if (System.currentTimeMillis() - lastUpdate < 1000) {
            return;
        }
        lastUpdate = System.currentTimeMillis();
        Sensor mySensor = event.sensor;
        if (mySensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        // Movement
        float x = event.values[0];
        float y = event.values[1];

        // Gives the angle of gravity in the screen plane, with the ratio clamped to the range acos
        // accepts. For x 0 and y 9.8 it is 0, and for x 9.8 and y 0 it is about 1.57. A negative x
        // mirrors the angle into the range pi to 2 pi, so x -9.8 and y 0 gives about 4.71.
        double angle = Math.acos(y / Math.sqrt(x * x + y * y) > 1 ? 1 : y / Math.sqrt(x * x + y * y) < -1 ? -1 : y / Math.sqrt(x * x + y * y));
        if (x < 0) angle = 2 * Math.PI - angle;

        // The context given to the constructor must be an Activity for this cast.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        // Subtracts the display rotation in radians and truncates the result. With rotation 0,
        // 4.71 becomes index 4 (270 degrees) and 1.57 becomes index 1 (90 degrees).
        int orientation = (int) (angle - rotation * Math.PI / 2);
        this.updateRotation(orientation);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void unregister() {
        sensorManager.unregisterListener(this);
    }

    public void animateRotation(View view, long duration, int from, float to) {
        Logger.debug("动画执行","动画执行了"+from+"="+to);
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, "rotation", from, to);
        animation.setDuration(duration);
        animation.start();
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }

    public interface OrientationListener {
        void onOrientationChanged(int angle);
    }
}
