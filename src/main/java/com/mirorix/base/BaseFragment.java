/*
 * Base fragment that follows the same lifecycle pattern as BaseActivity. It stores its host
 * activity on attach. On create it registers with EventBus and creates the call list and
 * disposable set. On destroy it cancels the calls, disposes the subscriptions, dismisses the
 * loading dialog and drops the activity reference. The loading dialog is built lazily from the
 * stored activity.
 */
package com.mirorix.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.ui.dialog.LoadingDialog;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;

public abstract class BaseFragment extends Fragment {
    public Activity activity;
    public List<Call<?>> cancelables;
    public LoadingDialog loadingDialog;
    public CompositeDisposable subscriptions;

    /** The host activity, as subclasses name it. */
    public Activity getMActivity() {
        return activity;
    }

    @CallSuper
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The field is the host activity, not the passed context; it is cleared again in
        // onDestroy.
        this.activity = getActivity();
    }

    @CallSuper
    @Subscribe
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //订阅
        EventBus.getDefault().register(this);
        cancelables = new ArrayList<>();
        subscriptions = new CompositeDisposable();
    }

    @CallSuper
    @Subscribe
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        cancelAll();
        if (subscriptions != null) {
            subscriptions.clear();
            subscriptions.dispose();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // After this, activity is null, so showLoadingDialog no longer creates a dialog.
        this.activity = null;
    }



    /**
     * 添加取消任务
     */
    public void addCancelable(Call<?> cancelable) {
        // Calls added before onCreate, while the list is still null, are dropped instead of
        // throwing.
        if (cancelables != null) {
            cancelables.add(cancelable);
        }
    }


    /**
     * 取消所有任务
     */
    public void cancelAll() {
        for (Call<?> cancelable : cancelables) {
            if (cancelable == null) continue;
            cancelable.cancel();
        }
    }

    public void showLoadingDialog() {
        // The dialog can only be created while attached. Unlike BaseActivity, no message is set
        // and the thread is not switched.
        if (loadingDialog == null && activity != null) {
            loadingDialog = new LoadingDialog(activity);
        }
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.showSafely();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissSafely();
        }
    }

}
