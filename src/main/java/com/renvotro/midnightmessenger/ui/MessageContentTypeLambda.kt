/*
 * Maps a list index to a content type: "text" when mms is null, otherwise "mms".
 */
package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMessage

private class MessageContentTypeLambda(
  private val items: List<DisplayMessage>,
) : (Int) -> String {
  override fun invoke(p1: Int): String = if (items[p1].mms == null) "text" else "mms"
}
