/*
 * A function object that returns null for every item it is given.
 */
package com.renvotro.midnightmessenger.signal

object StartChatSheetItemKey : Function1<Any?, Void?> {
  override fun invoke(it: Any?): Void? = null
}
