/*
 * Decides whether an encrypted private envelope may be queued for offline delivery. Four checks
 * run in a fixed order, and the first one that fails sets the result; only an envelope that passes
 * all four gets QUEUE.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration
import java.time.Instant

object OfflinePrivateQueuePolicy {
    val maximumQueueAge: Duration = Duration.ofDays(7)
    const val maximumRetries: Int = 12

    fun evaluate(
        envelope: QueuedPrivateEnvelope,
        now: Instant
    ): OfflineQueueDecision {
        if (envelope.messageId.isBlank() || envelope.ciphertext.isEmpty()) {
            return OfflineQueueDecision.INVALID_CIPHERTEXT
        }

        if (envelope.recipientDeviceIds.isEmpty() ||
            envelope.recipientDeviceIds.any(String::isBlank)
        ) {
            return OfflineQueueDecision.NO_RECIPIENT_DEVICE
        }

        // Expiry must fall after creation and after now, at most seven days past creation; an
        // envelope expiring eight days after creation fails even if now is earlier.
        if (
            envelope.expiresAt <= envelope.createdAt ||
            now >= envelope.expiresAt ||
            Duration.between(envelope.createdAt, envelope.expiresAt) > maximumQueueAge
        ) {
            return OfflineQueueDecision.INVALID_EXPIRY
        }

        // A count of 12 or more fails, so retries 0 through 11 still queue.
        if (envelope.retryCount >= maximumRetries) {
            return OfflineQueueDecision.RETRY_LIMIT
        }

        return OfflineQueueDecision.QUEUE
    }
}
