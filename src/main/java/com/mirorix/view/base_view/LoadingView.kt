/*
 * A ProgressBar forced to indeterminate mode at construction, so it spins without a progress
 * value; the JvmOverloads constructors allow creation from XML and from code.
 */
package com.mirorix.view.base_view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * Spinning loading indicator shown while content loads.
 */
class LoadingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ProgressBar(context, attrs, defStyleAttr) {
    init {
        isIndeterminate = true
    }
}
