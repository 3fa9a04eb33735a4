package app.util

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

/** Debounced click listener as an extension: the same as [ClickUtils.setSafeClickListener]. */
fun <T : View> T.setSafeClickListener(onclick: (view: T) -> Unit) = ClickUtils.setSafeClickListener(this, onclick)

/** Short form of [setSafeClickListener]. */
fun <T : View> T.click(onclick: (view: T) -> Unit) = ClickUtils.setSafeClickListener(this, onclick)

/** Debounced item click of a list adapter: the same as [ClickUtils.setShakeItemClickListener]. */
fun BaseQuickAdapter<*, *>.itemClick(listener: OnItemClickListener) = ClickUtils.setShakeItemClickListener(this, listener)
