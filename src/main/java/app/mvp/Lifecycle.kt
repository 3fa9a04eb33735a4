/*
 * Declares the start, resume and pause callbacks that a lifecycle-aware object implements.
 */
package app.mvp

interface Lifecycle {
    fun start()
    fun resume()
    fun pause()
}
