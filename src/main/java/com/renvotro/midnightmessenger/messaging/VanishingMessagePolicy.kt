/*
 * Decides whether a message must be deleted locally from its retention rule, send and read times,
 * and now.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

object VanishingMessagePolicy {
    fun mustDeleteLocally(
        retention: MessageRetention,
        sentAt: Instant,
        readAt: Instant?,
        now: Instant,
    ): Boolean = when (retention) {
        MessageRetention.Keep -> false
        // Timed rules fire at the deadline itself, since !isBefore includes equality; an unread
        // VanishAfterRead message is kept.
        MessageRetention.ViewOnce -> readAt != null
        is MessageRetention.VanishAfterRead -> readAt?.plus(retention.delay)?.let { !now.isBefore(it) } ?: false
        is MessageRetention.VanishAfterSend -> !now.isBefore(sentAt.plus(retention.delay))
    }
}
