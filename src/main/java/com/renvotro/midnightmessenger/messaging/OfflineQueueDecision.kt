/*
 * Results of OfflinePrivateQueuePolicy.evaluate; QUEUE is the only accepting value.
 */
package com.renvotro.midnightmessenger.messaging

enum class OfflineQueueDecision {
    QUEUE,
    INVALID_CIPHERTEXT,
    NO_RECIPIENT_DEVICE,
    INVALID_EXPIRY,
    RETRY_LIMIT
}
