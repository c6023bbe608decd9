package com.renvotro.midnightmessenger

/** LazyRow keys for the editable MMS strip. */
internal class MmsEditKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items, so items must match the strip.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
