/*
 * Base for MVP activities that take a presenter type P. On create it keeps the screen on, applies
 * immersive status-bar styling and locks portrait. Retrofit calls registered through addNetCall
 * and timers started by startDonwTime are tracked in lists, and onDestroy cancels them. A lazily
 * built loading dialog is shown and hidden on the UI thread. Permission results are forwarded to
 * the PermissionHelper singleton, and two request helpers build on it.
 */
package com.garvorix.max_library.base

import android.annotation.TargetApi
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.WindowManager
import com.gyf.immersionbar.ImmersionBar
import app.util.Logger
import retrofit2.Call
import app.util.PermissionHelper
import app.ui.dialog.LoadingDialog
import app.mvp.Presenter
import jmvp.mvp.JActivity

abstract class BaseActivity<P : Presenter<*>> : JActivity<P>() {


    /**
     * Every Call registered through addNetCall is cancelled, and the list is cleared, when
     * the activity is destroyed.
     */
    var netBuilderList = ArrayList<Call<*>>()
    /**
     * Timers started by startDonwTime; a finished timer removes itself, and any still listed are
     * cancelled in onDestroy.
     */
    var countDownTimeListener = ArrayList<CountDownTimer>()
    /**
     * Each listener given to startDonwTime is appended here in start order.
     */
    var downTimeListener = ArrayList<(tick: Long, isFinish: Boolean) -> Unit>()
    fun addNetCall(build: Call<*>) {
        netBuilderList.add(build)
    }

    fun cancelAllBuild() {
        if (netBuilderList.size>0) {
            for (n in 0 until netBuilderList.size) {
                netBuilderList[n].cancel()
            }
            // Cleared after cancelling so a later call does not touch calls that were already
            // cancelled.
            netBuilderList.clear()
        }
    }

    fun startDonwTime(second: Float, listener: ((tick: Long, isFinish: Boolean) -> Unit)): CountDownTimer {

        // Example: second = 2.5 gives 2500 ms, ticking every 1000 ms; toLong truncates any
        // fractional millisecond.
        val time: Long = (1000 * second).toLong()
        val counting = object : CountDownTimer(time, 1000) {
            override fun onFinish() {
                // Reports tick 0 with isFinish true, then drops itself from the list so onDestroy
                // does not cancel it again.
                listener(0L, true)
                cancel()
                countDownTimeListener.remove(this)

            }

            override fun onTick(millisUntilFinished: Long) {
                // Passes the remaining milliseconds with isFinish false.
                listener(millisUntilFinished, false)
            }

        }
        // The timer is started, recorded for cleanup and returned so the caller can cancel it
        // early.
        counting.start()
        downTimeListener.add(listener)
        countDownTimeListener.add(counting)
        return counting
    }

    private fun initStatusBar() {
        val statusBar = ImmersionBar.with(this)
        statusBar.statusBarColor(android.R.color.white)
        statusBar.transparentStatusBar()
        statusBar.fullScreen(true)
        statusBar.transparentNavigationBar()
        // 0x10 / 255f is about 0.063.
        statusBar.statusBarAlpha(0x10 / 255f)
        // Nothing configured above takes effect until init is called.
        statusBar.init()

    }

    interface DonwTimeListener {
        fun onDonwTimeFinish()
    }

    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(this@BaseActivity) }
    public override fun onCreate(savedInstanceState: Bundle?) {
        // Added before super.onCreate so the window keeps the screen on from the start;
        // cancelKeepSCreen removes the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onCreate(savedInstanceState)
        initStatusBar()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun cancelKeepSCreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    }


    override fun onDestroy() {
        // Pending calls and timers are cancelled after the parent's own teardown.
        super.onDestroy()
        cancelAllBuild()
        if (countDownTimeListener.size > 0) {
            // Walks backwards so removeAt(n) never shifts an index that is still to be visited.
            for (n in countDownTimeListener.size - 1 downTo 0) {
                countDownTimeListener[n].cancel()
                countDownTimeListener.removeAt(n)
                Logger.debug("取消倒计时 ", "取消并移除倒计时")
            }
        }
        // Because the dialog is lazy, this creates it if it was never shown before dismissing it.
        loadingDialog.dismiss()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        //将回调分发到PermissionUtils中
        PermissionHelper.getInstance().onPermissionResult(this, requestCode, permissions, grantResults)
    }

    /**
     * 请求权限
     * @param permissionName
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun requestPermissionsBase(listener: PermissionHelper.PermissionCallback, vararg permissionName: String) {
        // With no permission names it returns at once, and the listener is never called.
        if (permissionName.isEmpty())
            return
        PermissionHelper.getInstance().requestPermissions(this, permissionName, listener)
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun requestPermissionsBase(passPermissons: () -> Unit, forbitPermissons: () -> Unit, vararg permissionName: String) {
        // Adapts the two lambdas to a PermissionCallback; the state passed to onDenied is dropped.
        PermissionHelper.getInstance().requestPermissions(this, permissionName, object : PermissionHelper.PermissionCallback {
            override fun onDenied(state: Int) {
                forbitPermissons.invoke()
            }

            override fun onGranted() {
                passPermissons.invoke()
            }
        })
    }

    fun stopLoading() {
        runOnUiThread {
            // Posting to the UI thread lets background callers use this; the isShowing check makes
            // repeated calls harmless.
            if (loadingDialog.isShowing){
                loadingDialog.dismiss()
            }
        }
    }

    fun showLoading(msg: String = "加载中...") {
        runOnUiThread {
            // The message is set only when the dialog is not already showing, so a second call
            // leaves the current text.
            if (!loadingDialog.isShowing){
                loadingDialog.setMessage(msg)
                loadingDialog.show()
            }
        }
    }
}
