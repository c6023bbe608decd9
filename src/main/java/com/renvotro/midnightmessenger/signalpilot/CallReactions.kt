package com.renvotro.midnightmessenger.signalpilot

/** In-call reactions: the allowed emoji, send throttling and de-duplication of incoming ones.
 *  Pure helpers, unit-testable. */
object CallReactions {

    const val REASON_BUSY = "busy"

    /** The emoji a reaction may be shown as. */
    val ALLOWED: List<String> = listOf(
        "\u2764\ufe0f", "\ud83d\ude02", "\ud83d\udc4f", "\ud83d\udd25", "\ud83d\ude2e", "\ud83c\udf19",
    )

    // ---- Rate limiting ------------------------------------------------------------------------

    /** At most this many reactions per window, with a minimum gap between them. */
    const val SEND_WINDOW_MS = 10_000L
    const val SEND_LIMIT = 5
    const val MIN_GAP_MS = 600L
    const val SEEN_MAX = 200

    /** Whether another reaction may be sent now, given when the recent ones went out. */
    fun maySend(recent: List<Long>, now: Long): Boolean {
        // A timestamp later than now gives a negative difference and is not counted. One exactly
        // SEND_WINDOW_MS old is also out.
        val live = recent.filter { now - it in 0 until SEND_WINDOW_MS }
        val last = live.maxOrNull()
        // With five live sends this is false, so at most five fit in any window. Recent [0, 500]
        // at now 1000 is also false, since 1000 - 500 < 600.
        return live.size < SEND_LIMIT && (last == null || now - last >= MIN_GAP_MS)
    }

    /** Identity of one reaction from the wire: the call it travelled in plus its claimed send
     *  time. */
    fun key(callId: String, sentAt: Long): String = "$callId:$sentAt"

    /** Whether an incoming reaction should be shown: not older than [TTL_MS] and its key not
     *  already in [seen]. PURE: [seen] is owned by the caller. */
    fun showsIncoming(seen: Set<String>, callId: String, sentAt: Long, now: Long): Boolean =
        now - sentAt <= TTL_MS && key(callId, sentAt) !in seen

    /** How long a received reaction is trusted by its `sentAt`. */
    const val TTL_MS = 10_000L
}
