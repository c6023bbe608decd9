/*
 * A shared key function that ignores its item and always returns null.
 */
package com.renvotro.midnightmessenger.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
