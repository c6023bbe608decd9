package com.renvotro.midnightmessenger.signal

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * The index must lie inside items, or the lookup throws; keys are never null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
