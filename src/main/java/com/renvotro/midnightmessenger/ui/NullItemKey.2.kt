/*
 * Key function that ignores its item and always returns null.
 */
package com.renvotro.midnightmessenger.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
