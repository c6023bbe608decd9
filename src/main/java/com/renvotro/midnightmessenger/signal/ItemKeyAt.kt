/*
 * Turns a per-item key function into a non-null key lookup by list index.
 */
package com.renvotro.midnightmessenger.signal

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
