/*
 * Receipt data that PrivateReceiptPolicy matches against the expected message, devices and current
 * time.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Instant

data class PrivateReceipt(
    val messageCommitment: String,
    val recipientDeviceId: String,
    val kind: PrivateReceiptKind,
    val occurredAt: Instant,
    val signatureValid: Boolean,
)
