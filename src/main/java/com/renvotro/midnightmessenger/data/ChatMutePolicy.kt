/*
 * Decides when mute states need rechecking and which mute deadlines may be applied.
 */
package com.renvotro.midnightmessenger.data

object ChatMutePolicy {
    /**
     * Uses the earliest deadline that is still in the future and finite, or returns null when
     * there is none. For example, a deadline of 100,000 at now 40,000 gives 60,000, which is
     * capped to 30,000.
     */
    fun refreshDelay(entries: Collection<ChatOptions>, now: Long): Long? {
        val deadline = entries.asSequence()
            .map { it.mutedUntil }
            .filter { it > now && it < Long.MAX_VALUE }
            .minOrNull() ?: return null
        return (deadline - now.coerceAtLeast(0L)).coerceIn(1L, 30_000L)
    }

    /**
     * Unmuting (0) is always allowed, and any other deadline must lie in the future.
     */
    fun canApply(until: Long, now: Long): Boolean =
        until == 0L || until > now
}
