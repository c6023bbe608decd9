/*
 * Updates the follow-latest flag from the scroll position, but only while atBottom is true;
 * otherwise the previous value stays. For example, index 0 with offset 12 sets it to false.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// 末尾 (index 0, offset 0) にいるかどうかで追従状態を更新する collector。
private class FollowLatestCollector(
  private val isAtLatest: MutableState<Boolean>,
) : FlowCollector<Triple<Boolean, Int, Int>> {
  override suspend fun emit(value: Triple<Boolean, Int, Int>) {
    val (atBottom, index, offset) = value
    if (!atBottom) return
    isAtLatest.value = index == 0 && offset == 0
  }
}
