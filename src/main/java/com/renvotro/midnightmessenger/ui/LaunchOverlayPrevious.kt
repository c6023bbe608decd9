/*
 * Animates the overlay pager back to the page before the current one.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.pager.PagerState

suspend fun launchOverlayPrevious(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage - 1)
}
