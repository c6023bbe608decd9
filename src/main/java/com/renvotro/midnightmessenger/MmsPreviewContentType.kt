package com.renvotro.midnightmessenger

/** Maps a list index to the content type of the item at that index. */
internal class MmsPreviewContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items, so items must match the list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
