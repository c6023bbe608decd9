/*
 * Wraps a per-item key function as a lookup by index into the list.
 */
package com.renvotro.midnightmessenger.ui

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
