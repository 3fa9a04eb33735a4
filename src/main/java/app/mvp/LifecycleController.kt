/*
 * Implements every lifecycle callback with an empty body, and the static factory only wraps the
 * constructor and hands it back as the interface type.
 */
package app.mvp

import android.content.Context

class LifecycleController(context: Context) : Lifecycle {
    /**
     * Creates a new lifecycle
     */
    companion object {
        @JvmStatic
        fun create(context: Context): Lifecycle { return LifecycleController(context) }
    }

    override fun start() {

    }

    override fun resume() {

    }

    override fun pause() {

    }
}
