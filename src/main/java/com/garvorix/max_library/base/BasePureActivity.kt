/*
 * Open AppCompatActivity that only applies immersive status-bar styling and keeps the screen on.
 * Unlike BaseActivity, it adds the flag after super.onCreate and does not lock orientation, track
 * calls or clean up timers.
 */
package com.garvorix.max_library.base

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.gyf.immersionbar.ImmersionBar

open class BasePureActivity : AppCompatActivity() {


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
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
