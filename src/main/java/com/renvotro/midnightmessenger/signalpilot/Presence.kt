package com.renvotro.midnightmessenger.signalpilot

/**
 * Rules for sharing online status: who receives it, when a new one is due, and how
 * long a received one is shown. Pure so it is testable.
 */
object Presence {
    /** Hard cap on recipients per event. */
    const val MAX_TARGETS = 20

    /** How long a received status stays shown. */
    const val TTL_MS = 5 * 60_000L

    /** Largest difference between sender time and our clock that [fresh] accepts, either way. */
    const val FRESH_MS = 5 * 60_000L

    /** Shown only for our own side's setting and only until [until] has passed. */
    fun shown(mine: Boolean, until: Long?, now: Long) =
        mine && until != null && now < until

    /** Whether an incoming status is recent enough, judged against our own clock. */
    fun fresh(sentAt: Long, now: Long) =
        (now - sentAt) in -FRESH_MS..FRESH_MS

    /** When a fresh status stops showing, counted from when we received it. */
    fun shownUntil(receivedAt: Long) = receivedAt + TTL_MS

    /** Interval between heartbeats while visible. */
    const val HEARTBEAT_MS = 2 * 60_000L
    /** Smallest gap between two online events that are not heartbeats. */
    const val MIN_GAP_MS = 30_000L
    /** Delay before an offline status is sent. */
    const val OFFLINE_DELAY_MS = 5_000L
    /** Whether a presence event is due. Going offline: only if an online event was sent and
     *  no offline followed it. Online: only while [on]; at once when nothing is outstanding,
     *  otherwise after [HEARTBEAT_MS] for a heartbeat or [MIN_GAP_MS] else. */
    fun shouldSend(
        on: Boolean, online: Boolean, lastOnlineAt: Long?, offlineSent: Boolean,
        now: Long, heartbeat: Boolean = false,
    ): Boolean = if (!online) lastOnlineAt != null && !offlineSent
                 else if (!on) false
                 else lastOnlineAt == null || offlineSent
                     || now - lastOnlineAt >= if (heartbeat) HEARTBEAT_MS else MIN_GAP_MS

    /** Recent conversations first, without self, blocked or empty ids and duplicates,
     *  at most [MAX_TARGETS]. */
    fun targets(recentFirst: List<String>, blocked: Set<String>, self: String): List<String> =
        recentFirst.asSequence()
            .filter { it.isNotEmpty() && it != self && it !in blocked }
            .distinct().take(MAX_TARGETS).toList()
}
