package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.DisplayMessage

// LazyColumn の itemsIndexed で index から項目のキーを求める lambda。
private class KeyedItemsIndexedLambda(
  private val key: (index: Int, item: DisplayMessage) -> Any,
  private val items: List<DisplayMessage>,
) : (Int) -> Any {
  /**
   * p1 must be a valid index into items. Otherwise items[p1] throws.
   */
  override fun invoke(p1: Int) = key(p1, items[p1])
}
