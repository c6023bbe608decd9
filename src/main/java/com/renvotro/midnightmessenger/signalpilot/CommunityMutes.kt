package com.renvotro.midnightmessenger.signalpilot

/**
 * Community moderation mutes — pure policy.
 *
 * The owner outranks admins, admins outrank members, and the owner is never a
 * target. A mute sets its target's current [MuteMark] (`muted`, `at`, `since`);
 * `at` is the op's time, so the newest mark wins and stale ops are dropped.
 */
object CommunityMutes {
    /** The text a muted community line appears as. */
    const val PLACEHOLDER = "Muted pending review by the moderators"

    /** Whether [sender] may mute [target] in this community. */
    fun mayMute(card: CommunityCard, sender: String, target: String): Boolean = when {
        // Self-mutes are meaningless and the owner is never a target.
        sender == target || target == card.ownerAccountId -> false
        // This comes after the owner-target check, so the owner may mute admins as well as
        // members.
        sender == card.ownerAccountId -> true
        // Admins mute plain members; they never mute their own kind.
        sender in card.admins && target !in card.admins -> true
        else -> false
    }

    /**
     * Merges a [muted] op stamped [at] and signed by [by] into a target's
     * [current] stored mark:
     * - returns null when [current] is newer than [at] (stale, drop the op);
     * - a mute while the target is already marked muted keeps the original
     *   `since`;
     * - otherwise `since` is [now].
     *
     * @param by the muting account's id.
     */
    fun apply(current: MuteMark?, muted: Boolean, at: Long, now: Long, by: String): MuteMark? {
        // Only a strictly newer stored mark drops the op, so an op with an equal `at` still
        // replaces it. With a stored `at` of 100, an op at 100 applies and one at 99 returns null.
        if (current != null && current.at > at) return null
        // A repeat mute keeps hiding from the first `since` (say 50, not the re-mute's 80). An
        // unmute, or a mute after one, restarts from now.
        val since = if (muted && current != null && current.muted) current.since else now
        return MuteMark(muted = muted, at = at, since = since, by = by)
    }

    /**
     * True when a [mark] is in force and the message received at [receivedAt]
     * arrived at or after the mark's `since`.
     */
    fun hides(mark: MuteMark?, receivedAt: Long): Boolean =
        mark != null && mark.muted && receivedAt >= mark.since
}
