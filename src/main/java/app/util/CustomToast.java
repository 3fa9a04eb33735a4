/*
 * Shows one custom-layout toast at a time. makeToast cancels the previous toast, inflates
 * toast_layout, and keeps the new toast and its icon and text views in static fields. showWithIcon
 * then sets the duration and icon on those fields and shows the toast, so it depends on makeToast
 * having just filled them. show and cancel swallow exceptions thrown by the platform toast.
 */
package app.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirorix.MyApplication;
import com.mirorix.R;

/**
 * 自定义toast
 */
public class CustomToast extends Toast {
    public static CustomToast currentToast;
    public static ImageView toastIcon;
    public static TextView toastText;

    public CustomToast(Context context) {
        super(context);
    }

    public static void cancelCurrent() {
        if (currentToast != null) {
            currentToast.cancel();
        }
    }


    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch (Exception e) {
        }
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
        }
    }


    public static void makeToast(Context context, CharSequence text) {
        try {

            // Cancelling first means a new message replaces the one on screen instead of queueing
            // behind it.
            cancelCurrent();
            currentToast = new CustomToast(context);
            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflate.inflate(R.layout.toast_layout, null);
            toastIcon = view.findViewById(R.id.toast_icon);
            toastText = view.findViewById(R.id.toast_content);
            toastText.setText(text);
            currentToast.setView(view);
            // Centered on screen, then moved down by the y offset of 70 pixels.
            currentToast.setGravity(Gravity.CENTER, 0, 70);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showWithIcon(Context context, CharSequence text, int duration, int iconType) {

        makeToast(context, text);
        // Any duration other than LENGTH_LONG, including a custom millisecond value, becomes
        // LENGTH_SHORT.
        if (duration == LENGTH_LONG) {
            currentToast.setDuration(Toast.LENGTH_LONG);
        } else {
            currentToast.setDuration(Toast.LENGTH_SHORT);
        }

        // -1 hides the icon, 0 shows the success icon, and any other value shows the failure icon,
        // which then spins once around its vertical axis over 1.7 seconds.
        if (iconType == -1) {
            toastIcon.setVisibility(View.GONE);
        } else {
            if (iconType == 0) {
                toastIcon.setBackgroundResource(R.drawable.successicon);
            } else {
                toastIcon.setBackgroundResource(R.drawable.failicon);
            }

            toastIcon.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(toastIcon, "rotationY", 0.0f, 360f);
            animator.setDuration(1700);

            animator.start();
        }
        currentToast.show();


    }

    public static void showMessage(CharSequence message) {
        showWithIcon(MyApplication.getInstance(), message, LENGTH_SHORT, -1);
    }
}
