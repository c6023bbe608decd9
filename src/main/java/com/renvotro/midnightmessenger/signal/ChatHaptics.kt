package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppHaptic

/**
 * Pure reducer behind the in-chat haptic cues, kept apart from the thin LaunchedEffect observer so
 * the diff runs once per new entries list.
 *
 *  - **received** — the newest incoming message's arrival time moved since the previous snapshot.
 *  - **error** — more own outgoing messages are now counted as not sent than before.
 */
internal object ChatHaptics {

    /**
     * lastIncomingAt is null while the chat has no incoming message; notSent counts only own
     * outgoing messages.
     */
    data class Seen(val lastIncomingAt: Long?, val notSent: Int)

    /** Fold one snapshot of the chat into the two counters the cues watch. */
    fun seen(entries: List<ChatEntry>, isNotSent: (ChatEntry) -> Boolean): Seen = Seen(
        // Message arrivals only: non-message entries are not new content.
        lastIncomingAt = entries.lastOrNull { !it.outgoing && it.isMessage }?.at,
        notSent = entries.count { it.outgoing && it.isMessage && isNotSent(it) },
    )

    /**
     * The cue for this snapshot, measured against the previous one. `error` wins over `received`
     * when both moved in one batch. Nothing on the first snapshot, so an existing backlog does not
     * buzz.
     */
    fun next(before: Seen?, after: Seen): AppHaptic? {
        if (before == null) return null
        // Only a rise fires; a falling not-sent count stays silent.
        if (after.notSent > before.notSent) return AppHaptic.ERROR
        // The first incoming message after none counts as newer; an equal or older time gives no
        // cue.
        val newer = after.lastIncomingAt != null &&
            (before.lastIncomingAt == null || after.lastIncomingAt > before.lastIncomingAt)
        if (newer) return AppHaptic.RECEIVED
        return null
    }
}
