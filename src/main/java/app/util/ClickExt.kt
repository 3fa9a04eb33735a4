package app.util

import android.view.View

/** Debounced click listener as an extension: the same as [ClickUtils.setSafeClickListener]. */
fun <T : View> T.setSafeClickListener(onclick: (view: T) -> Unit) = ClickUtils.setSafeClickListener(this, onclick)
