/*
 * List screen built on AbsLoadActivity. It supplies the shared recycler and refresh layout as the
 * extra content, and releases a RefreshHelper when the activity is destroyed.
 */
package com.mirorix.base;

import androidx.databinding.DataBindingUtil;

import lib.common.refresh.RefreshHelper;

import com.mirorix.R;
import com.mirorix.databinding.LayoutCommonRecyclerRefreshBinding;

public abstract class AbsRefreshListActivity<T> extends AbsLoadActivity {
    public RefreshHelper refreshHelper;

    public int getExtraLayoutId() {
        LayoutCommonRecyclerRefreshBinding binding = DataBindingUtil.inflate(getLayoutInflater(), R.layout.layout_common_recycler_refresh, null, false);
        // AbsLoadActivity inflates this id into loadLayout.
        return R.layout.layout_common_recycler_refresh;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Subclasses assign the helper, so it may still be null here.
        if (refreshHelper != null) refreshHelper.release();
    }
}
