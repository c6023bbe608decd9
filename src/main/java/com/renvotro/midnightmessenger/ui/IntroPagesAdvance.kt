/*
 * Moves the pager forward one page, jumping without animation when reduced is true.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.pager.PagerState

suspend fun introPagesAdvance(reduced: Boolean, pager: PagerState) {
    if (reduced) pager.scrollToPage(pager.currentPage + 1)
    else pager.animateScrollToPage(pager.currentPage + 1)
}
