/*
 * Hosts a minimal subclass of the refresh-list fragment in a Robolectric activity and records each
 * loadData request as "page/size/isRefresh" text, so the test sees what the fragment's refresh
 * helper asks for. Showing the fragment and marking its data stale each request page 1, and an
 * empty page-1 result leaves the adapter empty with the given empty text in the list's text_view.
 */
package com.mirorix.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.mirorix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Paged list: page 1 loads when the list first shows and again when marked stale; a page-1 result replaces the list. */
@RunWith(RobolectricTestRunner.class)
public class AbsRefreshListFragmentTest {

    /**
     * lazyLoad sets a page size of 2, and loadData fetches nothing, so each request is only
     * recorded in asked.
     */
    public static class Page extends AbsRefreshListFragment<String> {
        final List<String> asked = new ArrayList<>();

        @Override public void lazyLoad() { setupRefresh(2); }

        @Override public RecyclerView.Adapter createAdapter(List<String> list) {
            return new BaseQuickAdapter<String, BaseViewHolder>(android.R.layout.simple_list_item_1, list) {
                @Override protected void convert(BaseViewHolder holder, String item) { holder.setText(android.R.id.text1, item); }
            };
        }

        @Override public void loadData(int pageIndex, int pageSize, boolean isRefresh) {
            asked.add(pageIndex + "/" + pageSize + "/" + isRefresh);
        }
    }

    @Test
    public void pageOneLoadsOnShowAndOnStaleMarkAndReplacesList() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Page page = new Page();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Marking the fragment visible is what leads to lazyLoad; idling the main looper runs the
        // posted work before the first check.
        page.setUserVisibleHint(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("1/2/true"), page.asked);

        // Two rows are set first, so the later empty page-1 result has something to replace.
        page.refreshHelper.setData(Arrays.asList("a", "b"), "空", 0);
        page.refreshHelper.setNeedReload(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1/2/true", "1/2/true"), page.asked);
        page.refreshHelper.setData(Collections.emptyList(), "空", 0);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = page.binding.recyclerView;
        // Zero rows here means the page-1 result replaced the two rows rather than adding to them.
        assertEquals(0, ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size());
        assertEquals("空", ((TextView) list.findViewById(R.id.text_view)).getText().toString());
    }
}
