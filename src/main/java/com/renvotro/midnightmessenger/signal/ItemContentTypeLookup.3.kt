package com.renvotro.midnightmessenger.signal

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * The index must lie inside items; the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
