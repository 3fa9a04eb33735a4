/*
 * Plain AppCompatActivity base with no presenter. It applies the same immersive status-bar
 * settings, sets the content from layoutId only when it is positive, and then calls the initData
 * hook. Subclasses must supply layoutId.
 */
package com.garvorix.max_library.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar

abstract class BaseEmptyActivity : AppCompatActivity() {
    private fun initStatusBar() {
        val statusBar = ImmersionBar.with(this)
        statusBar.statusBarColor(android.R.color.white)
        statusBar.transparentStatusBar()
        statusBar.fullScreen(true)
        statusBar.transparentNavigationBar()
        statusBar.statusBarAlpha(0x10 / 255f)
        statusBar.init()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStatusBar()
        if (layoutId > 0) {
            setContentView(layoutId)
        }
        initData()
    }

    open fun initData() {}

    abstract val layoutId: Int
}
