/*
 * Jumps the list to item 0 without animation, and only after that jump completes sets followLatest
 * to true.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

suspend fun scrollToLatest(normalList: LazyListState, followLatest: MutableState<Boolean>) {
    normalList.scrollToItem(0)
    followLatest.value = true
}
