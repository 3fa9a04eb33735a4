/*
 * Fragment that defers its first data load until it is both resumed and visible to the user, and
 * runs lazyLoad once per view.
 */
package com.mirorix.base;

import androidx.annotation.CallSuper;

import app.util.Logger;

public abstract class BaseLazyFragment extends BaseFragment {

    public boolean lazyLoaded = false;
    public boolean visibleToUser = false;
    public boolean resumed = false;

    public abstract void lazyLoad();

    public final void tryLazyLoad() {
        // Example: setUserVisibleHint(true) before onResume does nothing, and the later onResume
        // triggers the load. The flag is set only after lazyLoad returns, so a load that throws is
        // tried again.
        if (!lazyLoaded && visibleToUser && resumed) {
            Logger.error("懒加载", "开始懒加载:" + this.getClass().getName());
            lazyLoad();
            lazyLoaded = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All three flags are reset, so a recreated view loads again.
        lazyLoaded = false;
        visibleToUser = false;
        resumed = false;

    }

    @CallSuper
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        tryLazyLoad();
    }

    @CallSuper
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        tryLazyLoad();
    }
}
