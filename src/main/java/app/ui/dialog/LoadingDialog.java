/*
 * A loading dialog that the user cannot cancel, with a rotating image and an optional message. Its
 * views and animation exist only after onCreate, which the first show runs, so setMessage just
 * stores text that show applies. showSafely and dismissSafely move to the Activity's UI thread
 * when called off the main thread, and they swallow any exception.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mirorix.R;

/**
 * 加载动画框
 *
 */
public final class LoadingDialog extends Dialog {

    public Context context;

    public Animation loadingAnimation;
    public ImageView loadingImage;
    public TextView messageView;
    public View contentView;
    /**
     * An empty or null message hides the message view on show.
     */
    public String message = "";

    public LoadingDialog(Context context) {
        super(context, R.style.loading_dialog);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.loading_dialog_view, null, false);
        setContentView(contentView);
        getWindow().setGravity(Gravity.CENTER);

        initAnimation();
        initViews();
    }

    public final void initViews() {
        loadingImage = contentView.findViewById(R.id.loading_image);
        messageView = contentView.findViewById(R.id.loading_msg);
    }

    /**
     * 设置提示信息
     *
     */
    public void setMessage(String message) {
        // Not applied to a dialog that is already showing; the text appears at the next show().
        this.message = message;
    }

    public final void initAnimation() {
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_dialog_rotate_animation);
        // Neither the back key nor an outside touch closes it; only dismiss does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void dismissSafely() {
        try {
            // Off the main thread without an Activity context, dismiss runs on the calling thread.
            if (Thread.currentThread() != Looper.getMainLooper().getThread() && context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> {
                    if (this.isShowing()) {
                        this.dismiss();
                    }
                });
            } else {
                if (this.isShowing()) {
                    this.dismiss();
                }
            }
        } catch (Exception ignored) {

        }
    }

    public void showSafely() {
        try {
            // This branch needs an AppCompatActivity, so with a plain Activity off the main
            // thread, show runs on the calling thread.
            if (Thread.currentThread() != Looper.getMainLooper().getThread() && context instanceof AppCompatActivity) {
                ((Activity) context).runOnUiThread(() -> {
                    if (!this.isShowing()) {
                        this.show();
                    }
                });
            } else {
                if (!this.isShowing()) {
                    this.show();
                }
            }
        } catch (Exception ignored) {

        }
    }


    @Override
    public void show() {
        // super.show() must run first: on the first call it triggers onCreate, which creates
        // messageView and loadingImage.
        super.show();
        if (TextUtils.isEmpty(message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
        try {
            if (loadingAnimation != null) {
                loadingImage.startAnimation(loadingAnimation);//开始加载动画
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void dismiss() {
        try {
            if (loadingAnimation != null) {
                // The animation is stopped before the window is removed; exceptions from it are
                // ignored, so dismiss still happens.
                loadingImage.clearAnimation();//结束加载动画
            }
        } catch (Exception e) {

        }
        super.dismiss();
    }
}
