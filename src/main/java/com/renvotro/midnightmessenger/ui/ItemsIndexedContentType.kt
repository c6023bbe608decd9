package com.renvotro.midnightmessenger.ui

private class ItemsIndexedContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    // Every item shares one content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // Out-of-range index throws here even though the value is discarded.
        items[index]
        return null
    }
}
