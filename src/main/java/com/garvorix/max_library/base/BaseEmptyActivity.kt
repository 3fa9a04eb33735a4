package com.garvorix.max_library.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import lib.ui.statusbar.StatusBarConfig

abstract class BaseEmptyActivity : AppCompatActivity() {
    private fun initStatusBar() {
        val statusBar = StatusBarConfig.of(this)
        statusBar.statusBarColor(android.R.color.white)
        statusBar.transparentStatusBar(true)
        statusBar.fullScreen(true)
        statusBar.navigationBarTransparent(true)
        statusBar.statusBarAlpha(0x10)
        statusBar.init()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStatusBar()
        // A layoutId of zero or less skips setContentView, so a subclass can build its own content
        // in initData.
        if (layoutId > 0) {
            setContentView(layoutId)
        }
        // Runs after the status bar and layout are set, so views can be looked up here.
        initData()
    }

    open fun initData() {}

    abstract val layoutId: Int
}
