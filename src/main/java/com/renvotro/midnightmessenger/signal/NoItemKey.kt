package com.renvotro.midnightmessenger.signal

/** Default content type: every report row has none. */
private object NoContentType : (Any) -> Any? { override fun invoke(item: Any) = null }

// Default per-item lambda for lazy list items: always yields null.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
