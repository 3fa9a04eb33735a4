/*
 * Fragment base for a paged list that can be pulled to refresh. onCreateView inflates the shared
 * recycler and refresh layout and keeps its binding. setupRefresh then builds a RefreshHelper
 * whose callback returns this binding's views and hands adapter creation and page loading to the
 * subclass. The helper is released when the fragment is destroyed.
 */
package com.mirorix.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import lib.common.refresh.RefreshCallback;
import lib.common.refresh.RefreshHelper;

import com.mirorix.R;
import com.mirorix.databinding.LayoutCommonRecyclerRefreshBinding;

import java.util.List;

public abstract class AbsRefreshListFragment<T> extends BaseLazyFragment {
    public LayoutCommonRecyclerRefreshBinding binding;
    public RefreshHelper<T> refreshHelper;

    /**
     * 设置刷新
     */
    public void setupRefresh(int pageSize) {
        // Call this only after onCreateView and onAttach. The callback reads binding when it asks
        // for its views, and activity is the host stored at attach.
        refreshHelper = new RefreshHelper<>(activity, new RefreshCallback<T>(activity) {
            @Override
            public View getRefreshLayout() {
                return binding.refreshLayout;
            }

            @Override
            public RecyclerView getRecyclerView() {
                return binding.recyclerView;
            }

            @Override
            public RecyclerView.Adapter<?> createAdapter(List<?> list) {
                // The helper passes an untyped list, which is cast to List<T> here. Items of the
                // wrong type would only fail later, inside the subclass adapter.
                return AbsRefreshListFragment.this.createAdapter((List<T>) list);
            }

            @Override
            public void loadData(int pageIndex, int pageSize, boolean isRefresh) {
                AbsRefreshListFragment.this.loadData(pageIndex, pageSize, isRefresh);
            }
        });

        // Starts the helper with the given page size. The helper then calls loadData with page
        // indexes and an isRefresh flag.
        refreshHelper.start(pageSize);

    }

    /**
     * 创建adapter
     */
    public abstract RecyclerView.Adapter createAdapter(List<T> list);

    /**
     * 获取数据
     *
     * @param pageIndex
     * @param pageSize
     * @param isRefresh
     */
    public abstract void loadData(int pageIndex, int pageSize, boolean isRefresh);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //拿到binding
        binding = DataBindingUtil.inflate(inflater, R.layout.layout_common_recycler_refresh, null, false);
        // The layout is inflated without a parent, and the fragment framework attaches the
        // returned root to the container.
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release is skipped when setupRefresh was never called.
        if (refreshHelper != null) refreshHelper.release();
    }
}
