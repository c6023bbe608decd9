/*
 * Turns a flow of call reactions into floating overlay items. Each event advances a shared counter
 * for its id, drops the oldest item when full, and appends the new one with a lane from its time
 * and side. Only incoming reactions update the announced text.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.flow.FlowCollector

/** Adds each reaction to the overlay and, for the other side's reactions, sets the spoken accessibility text. */
internal class CallReactionOverlayCollector(
    private val shown: SnapshotStateList<Floating>,
    private val context: Context,
    private val counter: MutableState<Long>,
    private val theirName: String,
    private val spoken: MutableState<String>,
) : FlowCollector<CallReactionEvent> {
    override suspend fun emit(event: CallReactionEvent) {
        // Incremented before use, so each event takes the next id, starting at 1 from a counter at
        // 0.
        counter.value = counter.value + 1
        if (shown.size >= 12) shown.removeAt(0) // keeps at most 12 on screen
        shown.add(
            Floating(
                id = counter.value, emoji = event.emoji, mine = event.mine,
                lane = CallReactionNames.lane(event.at, event.mine),
                reaction = event.reaction,
            ),
        )
        // A named reaction announces their name with its label; without one, the text is picked by
        // emoji alone.
        if (!event.mine) spoken.value = event.reaction?.let {
            context.getString(R.string.call_reactions_a11y_received, theirName, context.getString(ReactionArt.name(it)))
        } ?: context.getString(CallReactionNames.theySentRes(event.emoji))
    }
}
