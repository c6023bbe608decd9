/*
 * Holds one encrypted message queued for a set of recipient devices, with creation and expiry
 * times and a retry count starting at zero.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

data class QueuedPrivateEnvelope(
    val messageId: String,
    val ciphertext: ByteArray,
    val recipientDeviceIds: Set<String>,
    val createdAt: Instant,
    val expiresAt: Instant,
    val retryCount: Int = 0,
)
