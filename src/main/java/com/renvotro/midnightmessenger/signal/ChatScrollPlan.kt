package com.renvotro.midnightmessenger.signal

/**
 * Scroll rules for a message list that sorts newest first but draws reversed
 * (newest row at the bottom):
 *  - opening a list always pins it to its newest message;
 *  - a message the reader sends themselves pins the list back down;
 *  - while reading up, list changes never force-scroll — the unseen count grows instead;
 *  - getting back to the bottom clears the unseen count;
 *  - the jump bubble appears exactly for a non-empty list while reading up.
 */
object ChatScrollPlan {
    /** What the reader is looking at. */
    data class State(
        val pinned: Boolean = true,
        /** Others' messages that arrived while the reader was scrolled up — the
         * jump bubble's count; cleared whenever the list returns to the bottom. */
        val unseen: Int = 0,
    )

    sealed interface Event {
        /** The list shows rows for the first time. */
        data object Opened : Event
        /** Rows were added; [incoming] of them came from others, and
         * [newestOutgoing] tells whether the newest one is the reader's own. */
        data class NewRows(val added: Int, val incoming: Int, val newestOutgoing: Boolean) : Event
        /** The reader's finger moved; [atBottom] is the truth after the move. */
        data class UserScrolled(val atBottom: Boolean) : Event
        data object ViewportChanged : Event
        /** The rows are the same, but one of them may have changed. */
        data object RowChanged : Event
        /** Rows left the list. */
        data object RowsRemoved : Event
        data object JumpTapped : Event
        data object OpenSettling : Event
        data object SendSettling : Event
    }

    /**
     * keepBottom holds an anchor across layout changes. moveToBottom asks for a scroll right now.
     */
    data class Step(
        val state: State,
        /** Keep the viewport anchored to the bottom edge. */
        val keepBottom: Boolean,
        /** Scroll to the bottom now. */
        val moveToBottom: Boolean,
        /** Animate that scroll. */
        val animated: Boolean,
    )

    /**
     * A pure transition. It returns the next state plus scroll instructions and never touches the
     * list itself.
     */
    fun apply(state: State, event: Event): Step = when (event) {
        // Opening always starts at the newest message.
        Event.Opened -> Step(State(pinned = true, unseen = 0), true, false, false)
        // An own send pins back down; others' rows only count while reading up.
        is Event.NewRows -> when {
            // Nothing was added, so the unseen count and pinning stay as they are.
            event.added <= 0 -> Step(state, state.pinned, false, false)
            // Only an unpinned list needs an explicit move. A pinned one already holds the bottom
            // through keepBottom.
            event.newestOutgoing -> Step(State(pinned = true, unseen = 0), true, !state.pinned, false)
            // A pinned reader sees others' rows as they arrive, so the unseen count does not grow.
            state.pinned -> Step(state, true, false, false)
            else -> Step(
                state.copy(unseen = state.unseen + event.incoming.coerceAtLeast(0)),
                false,
                false,
                false,
            )
        }
        is Event.UserScrolled ->
            if (event.atBottom) Step(State(), true, false, false)
            else Step(state.copy(pinned = false), false, false, false)
        // The jump bubble: back to the bottom, which is also "having read everything".
        Event.JumpTapped -> Step(State(), true, true, true)
        // While settling, only a pinned list is kept at the bottom.
        Event.OpenSettling, Event.SendSettling -> Step(state, state.pinned, state.pinned, false)
        // The anchor only follows a pinned bottom.
        Event.ViewportChanged, Event.RowChanged, Event.RowsRemoved ->
            Step(state, state.pinned, false, false)
    }

    /** The event for the change from [previousKeys] to [keys] in the newest-first
     * list, or null when both are empty. [incomingIn] tells how many of the given
     * number of added rows came from others. */
    fun event(
        previousKeys: List<String>,
        keys: List<String>,
        opened: Boolean,
        newestOutgoing: Boolean,
        incomingIn: (added: Int) -> Int,
    ): Event? {
        // This check runs before the opened check, so an empty list never produces Opened.
        if (keys.isEmpty()) return if (previousKeys.isEmpty()) null else Event.RowsRemoved
        // The first non-empty list is Opened whatever the previous keys were.
        if (!opened) return Event.Opened
        // With no previous keys, every key counts as added.
        val lastKnown = previousKeys.lastOrNull()
            ?: return Event.NewRows(keys.size, incomingIn(keys.size), newestOutgoing) // empty → loaded
        // Example: previous [a, b, c] and keys [a, b, c, d, e] give anchor 2 and 2 added rows. If
        // the last known key is missing and the list did not shrink, one added row is assumed.
        val anchor = keys.lastIndexOf(lastKnown)
        return when {
            // The last known key is gone.
            anchor < 0 -> if (keys.size < previousKeys.size) Event.RowsRemoved
                else Event.NewRows(1, incomingIn(1), newestOutgoing)
            // Keys were added after the last known one.
            anchor < keys.size - 1 ->
                Event.NewRows(keys.size - 1 - anchor, incomingIn(keys.size - 1 - anchor), newestOutgoing)
            // The last known key is still last, but rows before it went away.
            keys.size < previousKeys.size -> Event.RowsRemoved
            // The last known key is still last and no rows were lost.
            else -> Event.RowChanged
        }
    }

    /** Distance from the bottom edge, in dp, that still counts as at the bottom. */
    const val SLACK_DP = 48

    /** Delays, in milliseconds, of the settle steps after opening and after a send. */
    val OPEN_SETTLE_MS = listOf(16, 60, 140, 280, 500, 800, 1200)
    /**
     * Same steps as opening without the final 1200 ms one.
     */
    val SEND_SETTLE_MS = listOf(16, 60, 140, 280, 500, 800)

    /** Whether [event] adds rows whose newest is the reader's own send. */
    fun startsSendSettle(event: Event?): Boolean =
        event is Event.NewRows && event.newestOutgoing && event.added > 0

    /** In the reversed list, rows before [lead] are at the bottom, and the [lead]
     * row is when its offset is within [slack]. */
    fun atBottomReversed(
        firstVisibleRow: Int,
        firstVisibleOffset: Int,
        lead: Int,
        slack: Int,
    ): Boolean = firstVisibleRow < lead ||
        (firstVisibleRow == lead && atBottom(firstVisibleOffset, slack))

    /** The jump bubble shows while reading up in a non-empty list. */
    fun showsJump(state: State, hasRows: Boolean): Boolean = hasRows && !state.pinned

    /** Within [slack] of the bottom counts as at the bottom: geometry is never an
     * exact integer on every device. */
    fun atBottom(distanceFromBottom: Int, slack: Int): Boolean = distanceFromBottom <= slack

    /**
     * The list draws reversed after lead rows. Example: count 5, lead 1 puts entry 0 at row 5 and
     * entry 4 at row 1.
     */
    fun rowOf(entryIndex: Int, count: Int, lead: Int): Int = lead + (count - 1 - entryIndex)

    /** The entry index drawn at [row], or null for rows outside the entries. */
    fun entryOf(row: Int, count: Int, lead: Int): Int? {
        // This is the inverse of rowOf. Example: row 1 with count 5 and lead 1 gives entry 4. Rows
        // below lead give null.
        val entry = count - 1 - (row - lead)
        return entry.takeIf { row >= lead && it in 0 until count }
    }
}
