/*
 * A ViewPager whose swipe paging is off until setPagingEnabled(true) is called; while off, touch
 * events are declined. setCurrentItem still switches pages.
 */
package com.mirorix.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class MViewPager : ViewPager {
    private var pagingEnabled = false
    constructor(context: Context) : super(context) {
        // Keeps three pages on each side of the current one alive.
        offscreenPageLimit = 3
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled && super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return pagingEnabled && super.onTouchEvent(event)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        offscreenPageLimit = 3
    }
    fun setPagingEnabled(enabled: Boolean) {
        pagingEnabled = enabled
    }

}
