/*
 * Maps a list index to the key of the item at that index.
 */
package com.renvotro.midnightmessenger.ui

private class ItemKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
