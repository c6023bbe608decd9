/*
 * Requests earlier history pages from scroll events. Each emission reads the current paging state
 * and passes it, with the scroll values, to HistoryScrollPaging.shouldLoad.
 * MessageHistorySession.loadEarlier is called only when that returns true.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.State
import com.renvotro.midnightmessenger.data.MessageHistorySession
import com.renvotro.midnightmessenger.data.MessageHistoryState
import kotlinx.coroutines.flow.FlowCollector

// スクロール位置と履歴状態から、より古いメッセージの読み込みを要求する collector。
internal class HistoryPagingCollector(
  private val paging: HistoryScrollPaging,
  private val history: MessageHistorySession,
  private val pagingState: State<MessageHistoryState>,
  private val allowPaging: State<Boolean>,
) : FlowCollector<Triple<Boolean, Int, Boolean>> {
  override suspend fun emit(value: Triple<Boolean, Int, Boolean>) {
    val (hasReachedHistoryTop, bottomIndex, isScrollInProgress) = value
    val state = pagingState.value
    if (
      !paging.shouldLoad(
        hasReachedHistoryTop,
        bottomIndex,
        state.window.messages.size,
        allowPaging.value,
        state.busy,
        state.hasEarlier,
        state.localError || state.carrierError,
        state.atLimit,
        isScrollInProgress,
      )
    ) {
      return
    }
    history.loadEarlier()
  }
}
