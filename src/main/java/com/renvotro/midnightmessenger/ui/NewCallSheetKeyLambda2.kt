/*
 * Maps a lazy-list index to a key by applying `$recentKey` to that `$recentList` entry.
 */
package com.renvotro.midnightmessenger.ui

class NewCallSheetKeyLambda2(private val `$recentKey`: (Any?) -> Any?, private val `$recentList`: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = `$recentKey`(`$recentList`[index])
}
