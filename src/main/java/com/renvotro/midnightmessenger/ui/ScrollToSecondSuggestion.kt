/*
 * Animates the list to index 2; any exception from the scroll is caught and discarded.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.lazy.LazyListState

private class ScrollToSecondSuggestion(
    private val list: LazyListState,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        runCatching { list.animateScrollToItem(index = 2) }
    }
}
