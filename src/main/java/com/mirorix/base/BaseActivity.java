/*
 * Base activity that owns per-screen resources and cleans them up. onCreate locks the screen to
 * portrait, creates the Retrofit call list and the RxJava disposable set, registers with EventBus
 * and styles the status bar. onDestroy cancels the calls, disposes the subscriptions, dismisses
 * the loading dialog and unregisters, in that order. An AllFinishEvent broadcast can close every
 * open screen. A touch outside the focused text field hides the soft keyboard.
 */
package com.mirorix.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.dialog.LoadingDialog;
import app.util.PermissionHelper;

import com.gyf.immersionbar.ImmersionBar;
import com.mirorix.MainActivity;
import com.mirorix.R;
import com.mirorix.bean.AllFinishEvent;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import retrofit2.Call;

public abstract class BaseActivity extends AppCompatActivity {
    public LoadingDialog loadingDialog;
    public List<Call<?>> cancelables;
    public CompositeDisposable subscriptions;


    /**
     * 添加可取消任务
     */
    public void addCancelable(Call<?> cancelable) {
        // The list is created in onCreate, so this must not be called before it.
        this.cancelables.add(cancelable);
    }


    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //强制竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        subscriptions = new CompositeDisposable();
        // Registration requires the @Subscribe method finishAll below. It is undone in onDestroy,
        // which keeps the bus from holding a destroyed activity.
        EventBus.getDefault().register(this);
        cancelables = new ArrayList<>();

        //初始化沉浸式状态栏
        initImmersionBar();
    }


    public final void initImmersionBar() {
        ImmersionBar.with(this)
                .barColor(R.color.status_bar_color)
                .statusBarDarkFont(true)
                .fitsSystemWindows(true)
                .keyboardEnable(true)
                .keyboardMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)  //设置键盘模式
                .init();
    }


    @Override
    public void onDestroy() {
        // Running calls are cancelled before the dialog is removed and the bus is unregistered, so
        // a late response is less likely to reach a dying screen.
        cancelAll();
        if (subscriptions != null) {
            // clear disposes the current subscriptions, and dispose then makes the container
            // reject any later additions.
            subscriptions.clear();
            subscriptions.dispose();
        }
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }


        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The keyboard is hidden while the window still exists, before the activity begins to
        // finish.
        hideKeyboardInActivity(this);
        super.finish();
    }

    /**
     * 取消所有任务
     */
    public void cancelAll() {
        for (Call<?> cancelable : cancelables) {
            // Null entries are skipped. The list is not emptied, so a second call would cancel the
            // same calls again.
            if (cancelable == null) continue;
            cancelable.cancel();
        }
    }

    @Override
    @CallSuper
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result is also forwarded to the shared PermissionHelper, which handles requests
        // started through it. The @CallSuper annotation asks overriding subclasses to keep this
        // forwarding.
        PermissionHelper.getInstance().onPermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * 结束所有同类页面
     */
    public boolean isFinishOnAllEnabled() {
        return true;
    }

    @Subscribe
    public void finishAll(AllFinishEvent dataBean) {
        //是否关闭所有同类页面 并且 (判断是不是点击了进入主页按钮并且自己是主页)
        if (isFinishOnAllEnabled() && !(dataBean.isShowMain() && this instanceof MainActivity)) {
            finish();
        }
    }

    public void showLoadingDialog() {
        if (isFinishing()) {
            return;
        }
        // Posted to the UI thread so it can be called from background callbacks. The dialog is
        // created lazily and reused, and its message is reset to null each time.
        runOnUiThread(new Runnable() {
            public void run() {
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialog(BaseActivity.this);
                }
                if (loadingDialog != null && !loadingDialog.isShowing()) {
                    loadingDialog.setMessage(null);
                    loadingDialog.showSafely();
                }
            }
        });
    }

    public void showLoadingDialog(String message) {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(BaseActivity.this);
        }
        // A dialog that is already showing keeps its current message; the new message is applied
        // only when the dialog is shown.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.setMessage(message);
            loadingDialog.showSafely();
        }
    }

    public void dismissLoading() {
        // A finishing activity is skipped here; onDestroy dismisses the dialog anyway.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissSafely();
        }
    }

//根据事件作为判断标志在dispatchTouchEvent进行隐藏键盘

    /**
     * 隐藏虚拟输入法(按下输入框以外区域时让输入法隐藏)
     *
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Only ACTION_DOWN is checked, so a drag that starts inside the field and moves out
            // does not hide the keyboard. The event is always passed on, so the touch still
            // reaches its target.
            if (isTouchOutside(v, ev)) {
                this.hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public final boolean isTouchOutside(View v, MotionEvent event) {
        // Only a focused EditText counts; any other focused view, or no focus, returns false.
        if (v != null && (v instanceof EditText)) {
            int[] leftTop = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            // Example: a field at left 100, top 200, 300 wide and 80 high counts as inside only
            // for 100 < x < 400 and 200 < y < 280. A touch at (50, 240) is outside, and a touch
            // exactly on an edge also counts as outside.
            return ((event.getX() <= left) || (event.getX() >= right) || (event.getY() <= top) || (event.getY() >= bottom));
        }
        return false;
    }

    public void hideKeyboard(View view) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public final void hideKeyboard(IBinder windowToken) {
        if (windowToken != null) {
            //隐藏软键盘
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly. The View
            // overload uses flag 0, which hides it in either case.
            im.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 隐藏Activity中的输入法
     */
    public void hideKeyboardInActivity(Activity activity) {
        //获取当前Activity的根视图
        if (activity != null && activity.getWindow() != null) {
            // peekDecorView returns null when the window has no decor view yet, and in that case
            // nothing is hidden.
            View view = activity.getWindow().peekDecorView();
            if (view != null) hideKeyboard(view);

        }
    }

}
