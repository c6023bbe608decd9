/*
 * Maps a lazy-list index to a content type by applying `$everyoneContentType` to that
 * `$everyoneList` entry.
 */
package com.renvotro.midnightmessenger.ui

class NewCallSheetTypeLambda7(private val `$everyoneContentType`: (Any?) -> Any?, private val `$everyoneList`: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = `$everyoneContentType`(`$everyoneList`[index])
}
