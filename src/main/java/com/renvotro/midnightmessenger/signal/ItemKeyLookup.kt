/*
 * Maps a list index to its row's key; out-of-range indexes throw.
 */
package com.renvotro.midnightmessenger.signal

private class ItemKeyLookup(private val key: (OwnerReportRow) -> Any, private val items: List<OwnerReportRow>) :
    (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
