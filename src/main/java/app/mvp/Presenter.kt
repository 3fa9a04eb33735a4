/*
 * Declares how a presenter binds to, and lets go of, a view of type V.
 */
package app.mvp

interface Presenter<V> {
    fun detach()
    fun attach(view: V)
}
