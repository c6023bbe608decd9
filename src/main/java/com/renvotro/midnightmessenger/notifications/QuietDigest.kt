package com.renvotro.midnightmessenger.notifications

/**
 * What arrived while Do Not Disturb was on, kept count of rather than replayed.
 */
data class QuietDigest(
    /**
     * The conversations with something waiting — not the messages themselves. A set of ids,
     * because a chat that delivers ten messages under Do Not Disturb is still one chat.
     *
     * Capped at [MAX_CHATS], so that a very long spell away cannot grow it without bound.
     */
    val chatIds: Set<String> = emptySet(),

    /** Community messages that were held rather than alerted. */
    val communityMessages: Int = 0,

    /** Calls that were held rather than rung in. */
    val calls: Int = 0,

    /** Reminders that came due while we were quiet. */
    val reminders: Int = 0,

    /** Whether the summary has already been notified; reset by every [record]. */
    val notified: Boolean = false,
) {
    /**
     * notified is ignored here, so a digest that has been notified can still be non-empty.
     */
    val isEmpty: Boolean
        get() = chatIds.isEmpty() && communityMessages == 0 && calls == 0 && reminders == 0

    /**
     * Every record clears notified, even when nothing counted changes, such as a repeat chat, a
     * null id or a full set. Counts stop at MAX_COUNT instead of overflowing.
     */
    fun record(kind: QuietAlertKind, conversationId: String?): QuietDigest = when (kind) {
        QuietAlertKind.CALL -> copy(calls = (calls + 1).coerceAtMost(MAX_COUNT), notified = false)
        QuietAlertKind.REMINDER ->
            copy(reminders = (reminders + 1).coerceAtMost(MAX_COUNT), notified = false)
        QuietAlertKind.COMMUNITY_MESSAGE ->
            copy(communityMessages = (communityMessages + 1).coerceAtMost(MAX_COUNT), notified = false)
        QuietAlertKind.DIRECT_MESSAGE,
        QuietAlertKind.GROUP_MESSAGE,
        QuietAlertKind.CARRIER_TEXT,
        -> {
            val id = conversationId
            // A null id, an id already present, or a set already at MAX_CHATS leaves the chats
            // unchanged.
            if (id == null || id in chatIds || chatIds.size >= MAX_CHATS) copy(notified = false)
            else copy(chatIds = chatIds + id, notified = false)
        }
    }

    fun summary(): String {
        // Chats, community messages and calls always appear, even at zero. Reminders appear only
        // when above zero. Example: "While you were away: 3 chats, 0 community messages, 1 call, 2
        // reminders".
        val parts = listOf(
            plural(chatIds.size, "chat", "chats"),
            plural(communityMessages, "community message", "community messages"),
            plural(calls, "call", "calls"),
        ).joinToString(", ")
        val reminderPart = if (reminders > 0) ", " + plural(reminders, "reminder", "reminders") else ""
        return "While you were away: $parts$reminderPart"
    }

    companion object {
        /** The most chats tracked. */
        const val MAX_CHATS = 200

        const val MAX_COUNT = 9_999

        /**
         * Only exactly 1 takes the singular, so 0 reads "0 chats".
         */
        private fun plural(n: Int, one: String, many: String) = "$n ${if (n == 1) one else many}"
    }
}
