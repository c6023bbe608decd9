/*
 * Wraps a per-item content-type function as a lookup by index into the list.
 */
package com.renvotro.midnightmessenger.ui

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
