package com.renvotro.midnightmessenger.signalpilot

/**
 * Disappearing messages: a timer rides IN the sealed [ChatPayload]
 * (`expires`), so it can never disagree with the ciphertext, and it is
 * measured from the sender's `sentAt`.
 */
object DisappearingTimers {
    const val UNREAD_CAP_MS = 30 * 24 * 60 * 60_000L // 30 days
    const val CLOCK_SKEW_MS = 2 * 60_000L // 2 min clock-skew tolerance

    // Longest timer carried into a relay expiry hint.
    const val MAX_IN_FLIGHT_MS = 30 * 24 * 60 * 60_000L // 30 days

    // Relay expiry hints are rounded up to whole minutes.
    private const val MINUTE_MS = 60_000L

    /** The timer a payload was produced under; null = the sender had them off. */
    fun secondsOf(payload: ChatPayload): Int? = when (payload) {
        is ChatPayload.Text -> payload.expires
        is ChatPayload.Image -> payload.expires
        is ChatPayload.Attachment -> payload.expires
        is ChatPayload.Sticker -> payload.expires
        is ChatPayload.PaymentRequest -> payload.expires
        is ChatPayload.PaymentSent -> payload.expires
        is ChatPayload.PaymentAsk -> payload.expires
        is ChatPayload.Sent -> secondsOf(payload.payload)
        else -> null
    }

    /**
     * Relay expiry hint: `sentAt` plus the timer (capped at
     * [MAX_IN_FLIGHT_MS]), rounded up to the next whole minute; null when
     * the timer is off.
     */
    fun relayExpiryHint(sentAtMs: Long, seconds: Int?): Long? {
        if (seconds == null || seconds <= 0) return null
        val relativeMs = minOf(seconds * 1_000L, MAX_IN_FLIGHT_MS)
        val absoluteMs = sentAtMs + relativeMs
        val minuteCeilingMs = (absoluteMs + MINUTE_MS - 1L) / MINUTE_MS * MINUTE_MS
        return minuteCeilingMs
    }

    fun relayExpiryHint(payload: ChatPayload): Long? =
        relayExpiryHint(payload.sentAt, secondsOf(payload))

    /**
     * Should this arrival be dropped rather than stored?
     *  - timer off → never;
     *  - now > sentAt + ttl + [CLOCK_SKEW_MS] → arrived too late to store.
     */
    fun arrivedTooLate(sentAtMs: Long, seconds: Int?, now: Long): Boolean {
        if (seconds == null || seconds <= 0) return false
        return now > sentAtMs + seconds * 1_000L + CLOCK_SKEW_MS
    }

    fun arrivedTooLate(payload: ChatPayload, now: Long): Boolean =
        arrivedTooLate(payload.sentAt, secondsOf(payload), now)

    /** The expiry a recipient stamps once the message is READ, never later
     *  than [cap] (null = no cap). */
    fun afterRead(readAt: Long, seconds: Int, cap: Long?): Long =
        minOf(readAt + seconds * 1_000L, cap ?: Long.MAX_VALUE)

    /**
     * Seconds -> compact human label. The presets get fixed text; anything
     * else falls back to whole seconds, minutes or hours, so a peer sending
     * a timer we don't offer still renders a real label.
     */
    fun label(seconds: Int): String = when (seconds) {
        0 -> "Off"
        5 -> "5 seconds"
        300 -> "5 minutes"
        3_600 -> "1 hour"
        86_400 -> "24 hours"
        604_800 -> "7 days"
        else -> when {
            seconds < 60 -> "$seconds seconds"
            seconds < 3_600 -> "${seconds / 60} minutes"
            else -> "${seconds / 3_600} hours"
        }
    }

    /** The user-facing description of a timer setting. */
    fun explanation(seconds: Int): String =
        if (seconds <= 0) "Messages don't disappear."
        else "Disappears ${label(seconds)} after it's read; undelivered copies are deleted at most " +
            "${label(seconds)} after sending."

}
