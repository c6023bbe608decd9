/*
 * Turns an MMS WAP push intent into a queued record. It requires a non-empty "data" byte extra and
 * stages those bytes under a fresh UUID name. It returns the staged id and the capture time, or a
 * failed Result.
 */
package com.renvotro.midnightmessenger.carrier

import android.content.Intent

import java.time.Instant
import java.util.UUID

class IncomingMmsQueue(private val staging: EncryptedMmsStagingStore) {
    fun capture(intent: Intent): Result<QueuedWapPush> = runCatching {
        val bytes = intent.getByteArrayExtra("data") ?: throw IllegalArgumentException("MMS WAP push has no payload")
        require(bytes.isNotEmpty()) { "MMS WAP push is empty" }
        val id = UUID.randomUUID().toString()
        QueuedWapPush(
            id,
            staging.stageBytes(bytes, "application/vnd.wap.mms-message", "incoming-$id.pdu").id,
            Instant.now()
        )
    }
}
