/*
 * Turns a per-item key function into an index-based one; an out-of-range index throws.
 */
package com.renvotro.midnightmessenger.ui

class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
