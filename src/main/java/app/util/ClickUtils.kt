/*
 * Suppresses repeated clicks that arrive within a time interval. For single views, the interval
 * and the last accepted click time are kept as view tags, so each view throttles on its own, and
 * each click reads and updates those tags. For adapter items, a wrapping listener compares against
 * one timestamp held in this object. That timestamp is shared by every adapter and by both item
 * and child clicks, so a click on one list can swallow a quick click on another.
 */
package app.util

import android.view.View
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.BaseQuickAdapter
import com.mirorix.R

/**
 * 防抖动点击
 */

object ClickUtils {
    /**
     * 列表最后一次点击时间
     */
    private var lastClickTime: Long = 0

    /**
     * 默认点击时间间隔
     */
    const val DEFAULT_CLICK_INTERVAL: Long = 1000

    /**
     * 是否可以进行click事件
     * @param view
     * @return true:可以点击, false: 不允许点击..
     */
    fun isClickAllowed(view: View): Boolean {
        // This is not a pure query: when it returns true it records now as the view's last click
        // time, so a second call straight after returns false.
        return isIntervalPassed(view)
    }

    /**
     * 设置点击事件间隔
     */
    private fun <T : View> setIntervalTag(view: T, interval: Long) {
        view.setTag(R.id.view_tag_click_interval, interval)
    }

    /**
     * 记录click最后一次点击的时间点
     */
    private fun <T : View> setLastClickTag(view: T, lastTime: Long) {
        view.setTag(R.id.view_tag_click_last, lastTime)
    }

    /**
     * 获取view记录的上次点击时间
     */
    private fun <T : View> getLastClickTag(view: T): Long {
        val lastTag = view.getTag(R.id.view_tag_click_last)
        // A view that has never been clicked reads as 0, so its first click passes unless the
        // interval exceeds the current epoch time in milliseconds.
        return if (lastTag != null) lastTag as Long else 0
    }

    /**
     * 获取onclick时间间隔
     */
    private fun <T : View> getIntervalTag(view: T): Long {
        val interval = view.getTag(R.id.view_tag_click_interval)

        // The -1 fallback means a view with no interval tag is never throttled, since any elapsed
        // time is at least -1.
        return if (interval != null) interval as Long else -1
    }

    /**
     * 间隔时间是否满足
     */
    private fun <T: View> isIntervalPassed(view: T) : Boolean {
        val currentTime = System.currentTimeMillis()
        // With an interval of 1000, a last click at 5000 and a new click at 5600, the gap is 600,
        // so the click is rejected and the stored time stays 5000. A click at 6000 gives a gap of
        // 1000, which passes and stores 6000. Rejected clicks never move the window forward.
        if (currentTime - getLastClickTag(view) >= getIntervalTag<T>(view)) {
            setLastClickTag(view, currentTime)
            return true
        }

        return false
    }

    fun <T : View> setSafeClickListener(view: T, onclick: (view: T) -> Unit) {
        view.setOnClickListener {
            // The interval is rewritten to the default on every click before the check, so it
            // overrides any interval stored earlier on the same view.
            setIntervalTag(view, DEFAULT_CLICK_INTERVAL)
            if (isClickAllowed(view)) {
                onclick(view)
            }
        }
    }

    /**
     * This defaults to 1500 rather than DEFAULT_CLICK_INTERVAL.
     */
    fun <T : View> setSafeClickListenerWithInterval(view: T, interval: Long = 1500,
                                                    onclick: (view: T) -> Unit) {
        // The interval is stored once, at registration, and stays on the view for every later
        // click.
        setIntervalTag(view, interval)
        view.setOnClickListener {
            if (isClickAllowed(view)) {
                onclick(view)
            }
        }
    }

    /**
     * 用于防止列表item快速点击 item_click
     */
    fun <R:BaseQuickAdapter<*,*>> setShakeItemClickListener(adapter: R, listener: OnItemClickListener, interval: Long = DEFAULT_CLICK_INTERVAL) {
        // Wraps the listener only when adapter.getOnItemClickListener() returns null; otherwise nothing is registered.
        if (adapter.getOnItemClickListener() == null) {
            adapter.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    val currentTime = System.currentTimeMillis()
                    // lastClickTime is the shared field of this object, not a per-adapter value,
                    // so all wrapped lists throttle each other.
                    if (currentTime - lastClickTime >= interval) {
                        lastClickTime = currentTime
                        listener.onItemClick(adapter, view, position)
                    }
                }
            })
        }
    }

    /**
     * 用于防止列表item快速点击 item_child_click
     */
    fun <R:BaseQuickAdapter<*,*>> setShakeItemChildClickListener(adapter: R, listener: OnItemChildClickListener, interval: Long = DEFAULT_CLICK_INTERVAL) {
        // As with item clicks, an adapter that already has a child-click listener keeps it, and
        // the new listener is silently dropped.
        if (adapter.getOnItemChildClickListener() == null) {
            adapter.setOnItemChildClickListener(object : OnItemChildClickListener {
                override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                    val currentTime = System.currentTimeMillis()
                    if (currentTime - lastClickTime >= interval) {
                        lastClickTime = currentTime
                        listener.onItemChildClick(adapter, view, position)
                    }
                }
            })
        }
    }


}
