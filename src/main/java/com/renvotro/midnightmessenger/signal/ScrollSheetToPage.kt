package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.pager.PagerState

/** Animates the reaction sheet's pager to the given page. */
internal suspend fun scrollSheetToPage(pager: PagerState, page: Int) {
    // Suspends until the scroll animation finishes, so call it from a coroutine.
    pager.animateScrollToPage(page)
}
