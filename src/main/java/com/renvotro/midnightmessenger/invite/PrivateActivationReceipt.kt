/*
 * Proof of one activation; evaluate matches inviterCommitment by byte content and rejects repeats
 * by activationId.
 */
package com.renvotro.midnightmessenger.invite

import java.time.Instant
import java.util.UUID

data class PrivateActivationReceipt(
    val activationId: UUID,
    val inviterCommitment: ByteArray,
    val activatedAt: Instant,
    val issuerSignature: ByteArray
)
