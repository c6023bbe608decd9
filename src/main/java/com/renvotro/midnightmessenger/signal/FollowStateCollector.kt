package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.flow.FlowCollector

/**
 * Feeds user scrolls into the follow state: scrolling while not pinned ->
 * UserScrolled(true); scroll settled while pinned -> UserScrolled(false).
 */
internal class FollowStateCollector(
    private val follow: ChatFollowState,
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        // The first value is whether the list is scrolling now; the second is whether it was on
        // the previous emission.
        val (scrolling, wasScrolling) = value
        when {
            scrolling && !follow.state.pinned -> follow.apply(ChatScrollPlan.Event.UserScrolled(true))
            // Only the change from scrolling to stopped counts, so repeated idle emissions don't
            // re-apply it.
            !scrolling && wasScrolling && follow.state.pinned -> follow.apply(ChatScrollPlan.Event.UserScrolled(false))
        }
    }
}
