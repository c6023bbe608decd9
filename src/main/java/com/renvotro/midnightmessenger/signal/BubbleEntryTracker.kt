package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.MotionPolicy

/**
 * Decides which message bubbles play their entry animation. Only messages
 * that arrived after the chat was opened (receivedAt, else at, past
 * [openedAt]) qualify, and each entry animates at most once, keyed by its
 * time, direction and sender.
 */
class BubbleEntryTracker(private val openedAt: Long, private val reduced: Boolean) {

    private val animated = HashSet<String>()

    fun shouldAnimate(entry: ChatEntry, listSize: Int): Boolean {
        val arrival = (entry.receivedAt ?: entry.at) > openedAt && entry.isMessage
        // The policy is checked before recording, so an entry refused here is not marked and may
        // still animate on a later call.
        if (!MotionPolicy.animateItemEntry(isNewSinceOpen = arrival, listSize = listSize, reduced = reduced)) return false
        // add returns false for a key already seen, so the same entry never animates twice.
        return animated.add("${entry.at}|${entry.outgoing}|${entry.fromAccountId}")
    }
}
