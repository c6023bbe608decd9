package com.renvotro.midnightmessenger.signal

/**
 * Adapts an (index, item) key function to an index-only lookup.
 */
class ItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(i, items[i])
}
