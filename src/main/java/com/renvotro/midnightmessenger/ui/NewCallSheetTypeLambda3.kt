/*
 * Maps a lazy-list index to a content type by applying `$recentContentType` to that `$recentList`
 * entry.
 */
package com.renvotro.midnightmessenger.ui

class NewCallSheetTypeLambda3(private val `$recentContentType`: (Any?) -> Any?, private val `$recentList`: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = `$recentContentType`(`$recentList`[index])
}
