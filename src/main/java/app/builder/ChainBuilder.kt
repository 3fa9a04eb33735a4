package app.builder

/**
 * 链式调用
 */
interface ChainBuilder {
    /**
     * Each setter returns a ChainBuilder, so calls can be chained.
     */
    fun setLimit(limit: Int): ChainBuilder
    fun setEnabled(enabled: Boolean): ChainBuilder
}
