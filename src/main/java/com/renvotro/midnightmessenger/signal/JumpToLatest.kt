package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animate to the live bottom (index 0), capped so a huge unread backlog doesn't
 * scripted-scroll through hundreds of messages. Releases the
 * jumping flag even if the animation is cancelled mid-flight.
 */
internal suspend fun jumpToLatest(
    follow: ChatFollowState,
    reduced: Boolean,
    step: ChatScrollPlan.Step,
    listState: LazyListState,
) {
    follow.jumping = true
    try {
        if (reduced || !step.animated) {
            listState.scrollToItem(0)
        } else {
            // Past 30 items back, first jump instantly to item 8 so the animation covers only
            // eight items; e.g. from index 200.
            if (listState.firstVisibleItemIndex > 30) listState.scrollToItem(8)
            listState.animateScrollToItem(0)
        }
    } finally {
        follow.jumping = false
    }
}
