/*
 * Maps a lazy-list index to a key by applying `$everyoneKey` to that `$everyoneList` entry.
 */
package com.renvotro.midnightmessenger.ui

class NewCallSheetKeyLambda6(private val `$everyoneKey`: (Any?) -> Any?, private val `$everyoneList`: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = `$everyoneKey`(`$everyoneList`[index])
}
