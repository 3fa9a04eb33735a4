package lib.common.refresh;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.mirorix.R;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged list over a SmartRefreshLayout and a RecyclerView: pull down loads page 1 again, pull up
 * loads the next page, setData puts a loaded page into the list and shows the empty text when the
 * list stays empty. A reload asked for with setNeedReload runs when the list is next on screen.
 */
public class RefreshHelper<T> {
    public static final int FIRST_PAGE = 1;

    private final Activity activity;
    private final RefreshCallback<T> callback;
    private final ArrayList<T> list = new ArrayList<>();
    private RecyclerView.Adapter<?> adapter;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ViewTreeObserver.OnPreDrawListener reloadWatcher;
    private int pageSize = 10;
    private int page = FIRST_PAGE;
    private int loadingPage = FIRST_PAGE;
    private boolean needReload = true;
    private boolean released;

    public RefreshHelper(Activity activity, RefreshCallback<T> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** Binds the views and adapter (once) with the given page size; loads nothing yet. */
    public void start(int pageSize) {
        setPageSize(pageSize);
        setup();
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    private void setup() {
        if (adapter != null || released) return;
        recyclerView = callback.getRecyclerView();
        View layout = callback.getRefreshLayout();
        if (layout instanceof RefreshLayout) {
            refreshLayout = (RefreshLayout) layout;
            refreshLayout.setOnRefreshListener(r -> load(FIRST_PAGE, true));
            refreshLayout.setOnLoadMoreListener(r -> load(page + 1, false));
        }
        adapter = callback.createAdapter(list);
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        }
        recyclerView.setAdapter(adapter);
        reloadWatcher = () -> {
            if (needReload && recyclerView.isShown() && recyclerView.getGlobalVisibleRect(new Rect())) {
                refresh(false);
            }
            return true;
        };
        recyclerView.getViewTreeObserver().addOnPreDrawListener(reloadWatcher);
    }

    private void load(int pageIndex, boolean isRefresh) {
        if (released) return;
        if (isRefresh) needReload = false;
        loadingPage = pageIndex;
        callback.loadData(pageIndex, pageSize, isRefresh);
    }

    /** Loads page 1 again; with showAnimation the refresh header shows while it loads. */
    public void refresh(boolean showAnimation) {
        setup();
        if (showAnimation && refreshLayout != null) refreshLayout.autoRefreshAnimationOnly();
        load(FIRST_PAGE, true);
    }

    public void refresh() {
        refresh(false);
    }

    public void autoRefresh(boolean showAnimation) {
        refresh(showAnimation);
    }

    public void autoRefresh() {
        refresh(true);
    }

    public void reload(boolean showAnimation) {
        refresh(showAnimation);
    }

    /** Marks the list stale: page 1 is loaded again when the list is next drawn on screen. */
    public void setNeedReload(boolean needReload) {
        this.needReload = needReload;
        if (needReload && recyclerView != null) recyclerView.invalidate();
    }

    public void setEnabled(boolean enabled) {
        setRefreshEnabled(enabled);
    }

    public void setRefreshEnabled(boolean enabled) {
        setup();
        if (refreshLayout != null) {
            refreshLayout.setEnableRefresh(enabled);
            refreshLayout.setEnableLoadMore(enabled);
        }
    }

    /**
     * Puts the page last asked for into the list: page 1 replaces the list, a later page is
     * appended. A page shorter than the page size ends loading more. When the list is empty the
     * empty view shows emptyText and, if emptyImgRes is not 0, that image.
     */
    public void setData(List<T> data, String emptyText, int emptyImgRes) {
        setup();
        if (released) return;
        boolean isRefresh = loadingPage == FIRST_PAGE;
        if (isRefresh) list.clear();
        if (data != null) list.addAll(data);
        page = loadingPage;
        if (adapter instanceof BaseQuickAdapter) {
            BaseQuickAdapter<T, ?> quickAdapter = (BaseQuickAdapter<T, ?>) adapter;
            if (list.isEmpty()) quickAdapter.setEmptyView(createEmptyView(emptyText, emptyImgRes));
            quickAdapter.setHeaderWithEmptyEnable(true);
            if (quickAdapter.getData() != list) quickAdapter.setList(list);
            else quickAdapter.notifyDataSetChanged();
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        finishLoad();
        if (refreshLayout != null) refreshLayout.setNoMoreData(data == null || data.size() < pageSize);
    }

    private View createEmptyView(String emptyText, int emptyImgRes) {
        View view = LayoutInflater.from(activity).inflate(R.layout.empty_view, recyclerView, false);
        ((TextView) view.findViewById(R.id.text_view)).setText(emptyText);
        ImageView image = view.findViewById(R.id.image_view);
        if (emptyImgRes != 0) image.setImageResource(emptyImgRes);
        else image.setVisibility(View.GONE);
        return view;
    }

    /** Ends the refresh and load-more animations (the request has finished either way). */
    public void finishLoad() {
        if (refreshLayout == null) return;
        refreshLayout.finishRefresh();
        refreshLayout.finishLoadMore();
    }

    public void finishRefresh() {
        if (refreshLayout != null) refreshLayout.finishRefresh();
    }

    public void release() {
        released = true;
        if (recyclerView != null && reloadWatcher != null) {
            recyclerView.getViewTreeObserver().removeOnPreDrawListener(reloadWatcher);
        }
    }
}
