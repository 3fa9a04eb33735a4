/*
 * Wraps a single explicit Intent. init sets its target once from GarvoRixMax.app, put adds extras
 * and returns the same Router for chaining, and go launches it. If app is null at go, nothing
 * starts.
 */
package sdk.base.mvp.presenter.router

import android.app.Activity
import android.content.Intent
import com.garvorix.max_library.base.GarvoRixMax

/**
 * Starts a library screen from the application context (no Activity at hand): create, put the
 * extras, go.
 */
class Router private constructor(target: Class<out Activity>) {
    private val intent = Intent()

    init {
        GarvoRixMax.app?.let { intent.setClass(it, target) }
    }

    fun put(key: String, value: Int): Router {
        intent.putExtra(key, value)
        return this
    }

    fun put(key: String, value: String?): Router {
        intent.putExtra(key, value)
        return this
    }

    fun go() {
        val context = GarvoRixMax.app ?: return
        // Starting an Activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
        // startActivity throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun create(target: Class<out Activity>) = Router(target)
    }
}
