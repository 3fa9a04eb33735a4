/*
 * Declares a builder whose setters return the builder itself, so calls can be chained.
 */
package app.builder

/**
 * 链式调用
 */
interface ChainBuilder {
    val data: Any
    val key: String
    val value: String
    fun setValueColor(color: Int): ChainBuilder
    fun setEditInput(flag: Boolean): ChainBuilder
}
