/*
 * Single shared function that ignores its item and returns null for any input.
 */
package com.renvotro.midnightmessenger.signal

object ItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
