package lib.common.refresh;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * What a {@link RefreshHelper} needs from its screen: the pull-to-refresh view, the list, an
 * adapter over the helper's item list, and the loading of one page.
 */
public abstract class RefreshCallback<T> {
    public final Activity activity;

    public RefreshCallback(Activity activity) {
        this.activity = activity;
    }

    /** The refresh layout (a SmartRefreshLayout) around the list. */
    public abstract View getRefreshLayout();

    public abstract RecyclerView getRecyclerView();

    /** Builds the adapter over listData, the helper's own item list (an ArrayList). */
    public abstract RecyclerView.Adapter<?> createAdapter(List<?> listData);

    /** Loads page number page (from 1) of limit items; the screen hands the result to setData. */
    public abstract void loadData(int page, int limit, boolean isRefresh);
}
