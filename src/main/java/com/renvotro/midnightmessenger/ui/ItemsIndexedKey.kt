/*
 * Builds each row key from the row index and its item.
 */
package com.renvotro.midnightmessenger.ui

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
