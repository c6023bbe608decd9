package com.renvotro.midnightmessenger

/** Maps a list index to the key of the item at that index. */
internal class MmsPreviewKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items, so items must match the list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
