/*
 * Jumps the search results list, without animation, to the given index.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTarget(searchList: LazyListState, target: Int) {
    searchList.scrollToItem(target)
}
