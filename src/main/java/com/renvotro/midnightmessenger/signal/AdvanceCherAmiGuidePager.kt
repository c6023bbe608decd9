/*
 * Animates a Compose pager one page past the page it currently shows.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.pager.PagerState

private suspend fun advanceCherAmiGuidePager(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage + 1)
}
