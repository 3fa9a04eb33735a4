/*
 * Global helpers built on the application instance: a login check, string lookup, view visibility
 * and closing the app's tasks.
 */
package app.util2

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.view.View

import androidx.annotation.RequiresApi

import app.util.PrefKeys
import com.mirorix.MyApplication

import kotlin.system.exitProcess

fun getLoginState(key: String?): Boolean? {
    // Logged in means the stored token is not empty.
    return PrefKeys.getToken().isNotEmpty()
}

fun getGlobalContext(): Context? = MyApplication.getInstance()

/**
 * Gives an empty string when no application instance is available.
 */
fun Int.getStringRes() = getGlobalContext()?.getString(this) ?: ""



fun View.setVisibleOrGone(visible: Boolean) {
    if (visible) visibility = View.VISIBLE
    else visibility = View.GONE
}


@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
fun exitApp() {
    val context =  getGlobalContext()!!
    val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        exitProcess(0)
    } else {
        val tasks: List<ActivityManager.AppTask> =
            activityManager.getAppTasks()
        // Each task that getAppTasks returns is finished and removed from recents.
        for (task in tasks) {
            task.finishAndRemoveTask()
        }
    }
}
