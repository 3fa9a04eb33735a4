/*
 * Checks ClickUtils' click throttling on plain views and on a BaseQuickAdapter's item clicks. A
 * click inside the interval is dropped and one after it goes through. pass advances both the real
 * clock and Robolectric's, so the interval truly elapses whichever clock the code reads. The
 * default setSafeClickListener also drops an immediate repeat.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ClickUtilsTest {
    /**
     * An array so the lambdas can increment a count they capture.
     */
    private final int[] clicks = new int[1];

    private static void pass(long ms) throws InterruptedException {
        // both clocks: the real one and Robolectric's, whichever System.currentTimeMillis reads here
        Thread.sleep(ms);
        SystemClock.sleep(ms);
    }

    @Test
    public void viewClicksInsideTheIntervalAreDropped() throws Exception {
        View view = new View(ApplicationProvider.getApplicationContext());
        ClickUtils.INSTANCE.setSafeClickListenerWithInterval(view, 300, v -> { clicks[0]++; return Unit.INSTANCE; });
        view.performClick();
        view.performClick();
        assertEquals(1, clicks[0]);
        // 320 ms is past the 300 ms interval, so the third click counts.
        pass(320);
        view.performClick();
        assertEquals(2, clicks[0]);

        View other = new View(ApplicationProvider.getApplicationContext());
        ClickUtils.INSTANCE.setSafeClickListener(other, v -> { clicks[0]++; return Unit.INSTANCE; });
        other.performClick();
        other.performClick();
        // The default interval is longer than the gap between two direct clicks, so the repeat is
        // dropped.
        assertEquals(3, clicks[0]);
    }

    @Test
    public void itemClicksShareOneWindow() throws Exception {
        BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(android.R.layout.simple_list_item_1) {
            @Override
            protected void convert(BaseViewHolder holder, String item) {
            }
        };
        View row = new View(ApplicationProvider.getApplicationContext());
        // Waiting first means more than 300 ms have passed since any earlier click, so the first
        // item click counts.
        pass(320);
        ClickUtils.INSTANCE.setShakeItemClickListener(adapter, (a, v, position) -> clicks[0]++, 300);
        adapter.getOnItemClickListener().onItemClick(adapter, row, 0);
        // Position 1 is a different item yet is still dropped: the interval is not tracked per
        // position.
        adapter.getOnItemClickListener().onItemClick(adapter, row, 1);
        assertEquals(1, clicks[0]);
        pass(320);
        adapter.getOnItemClickListener().onItemClick(adapter, row, 2);
        // After the wait, a third position goes through, raising the count to 2.
        assertEquals(2, clicks[0]);
    }
}
