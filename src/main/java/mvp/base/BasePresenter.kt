package mvp.base

import app.mvp.Presenter
import app.mvp.PresenterHost
import java.lang.ref.WeakReference

/**
 * Presenter base: keeps the attached view (weakly) as v until detach.
 */
open class BasePresenter<V : PresenterHost<*>> : Presenter<V> {
    private var view: WeakReference<V>? = null

    val v: V?
        get() = view?.get()

    val isAttached: Boolean
        get() = v != null

    override fun attach(view: V) {
        this.view = WeakReference(view)
    }

    override fun detach() {
        view = null
    }
}
