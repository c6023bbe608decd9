package com.renvotro.midnightmessenger.signal

// Default per-item lambda for lazy list items: always yields null.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
