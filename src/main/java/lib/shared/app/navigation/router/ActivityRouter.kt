/*
 * Extras gather in a bare Intent and are copied into a new Intent aimed at target on each start.
 * One router can therefore be started more than once with the same extras.
 */
package lib.shared.app.navigation.router

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Intent builder for the verification screens: route to a screen, put string extras, start it.
 */
class ActivityRouter private constructor(private val target: Class<out Activity>) {
    private val extras = Intent()

    fun putExtra(key: String, value: String?): ActivityRouter {
        extras.putExtra(key, value)
        return this
    }

    fun start(context: Context) {
        context.startActivity(Intent(context, target).putExtras(extras))
    }

    fun startForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(activity, target).putExtras(extras), requestCode)
    }

    companion object {
        /**
         * Lets Java callers write ActivityRouter.route(...).
         */
        @JvmStatic
        fun route(target: Class<out Activity>) = ActivityRouter(target)
    }
}
