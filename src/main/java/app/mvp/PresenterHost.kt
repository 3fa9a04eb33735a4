/*
 * Declares what a screen that hosts a presenter must supply: the presenter, a layout id, and state
 * restored from a Bundle.
 */
package app.mvp

import android.os.Bundle

interface PresenterHost<P> {
    fun getPresenter(): P
    fun getLayoutId(): Int
    fun restoreState(state: Bundle)
}
