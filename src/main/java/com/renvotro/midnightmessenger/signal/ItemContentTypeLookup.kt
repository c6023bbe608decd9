/*
 * Turns a per-row content-type function into a lookup by list index.
 */
package com.renvotro.midnightmessenger.signal

private class ItemContentTypeLookup(
    private val contentType: (OwnerReportRow) -> Any?,
    private val items: List<OwnerReportRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
