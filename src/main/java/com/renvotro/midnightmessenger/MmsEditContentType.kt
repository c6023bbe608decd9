package com.renvotro.midnightmessenger

/** Content types for the editable MMS strip. */
internal class MmsEditContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws if index falls outside items, so items must match the strip.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
