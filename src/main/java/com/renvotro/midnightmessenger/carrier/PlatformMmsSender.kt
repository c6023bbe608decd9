/*
 * Sends a single-recipient carrier MMS through the platform SMS manager, with every call
 * serialized under one mutex. It validates the draft and reads each ready attachment from the
 * staging store within the carrier's size budget. It then encodes a PDU and stages it as a
 * payload. Next it records a SENDING transaction, schedules a watchdog, and hands the platform a
 * content URI and a status broadcast, both keyed by the transaction id. If any later step throws,
 * the transaction is marked FAILED_PERMANENTLY, the staged payload is deleted and the exception is
 * rethrown.
 */
package com.renvotro.midnightmessenger.carrier

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.renvotro.midnightmessenger.data.AndroidInboxCipher
import com.renvotro.midnightmessenger.data.EncryptedInboxDatabase
import com.renvotro.midnightmessenger.data.MmsTransactionEntity
import java.util.UUID
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object PlatformMmsSender {
    const val DIRECTION = "PLATFORM_OUTGOING"
    /**
     * Holding this for the whole send keeps the active-send check and the transaction insert of
     * two concurrent calls in this process from interleaving.
     */
    private val operation = Mutex()

    /**
     * The same URI is passed to sendMultimediaMessage and set as the data of the status intent.
     */
    fun uri(context: Context, id: String): Uri = Uri.parse(
        "content://${context.packageName}.mms-send/send/$id"
    )

    suspend fun send(context: Context, draft: MmsDraft): String {
        operation.withLock {
            // Only one recipient in a conversation whose id starts with "carrier:" is accepted.
            require(draft.recipients.size == 1 && draft.conversationId.startsWith("carrier:"))
            val applicationContext = context.applicationContext
            val plan = AndroidSmsPlanning.prepare(applicationContext, "MMS", draft.subscriptionId)
            // A carrier limit of 10,000,000 becomes 5,000,000, and 1,048,576 stays as is; a failed
            // lookup throws before anything is stored.
            val budget = AndroidMmsCarrierConfiguration
                .readMaximumMessageBytes(applicationContext, plan.subscriptionId)
                .getOrThrow()
                .coerceAtMost(5_000_000)
            val dao = EncryptedInboxDatabase.get(applicationContext).inboxDao()
            val cipher = AndroidInboxCipher()
            // Refuse to start while another send in this conversation from the last 30 minutes is still active.
            check(
                !dao.hasActivePlatformMms(
                    draft.conversationId,
                    System.currentTimeMillis() - 1_800_000L
                )
            )
            val staging = EncryptedMmsStagingStore(applicationContext)
            val attachmentCount = draft.attachmentIds.size
            // Between 1 and 10 attachments are allowed, and a repeated id fails because distinct()
            // shrinks the count.
            require(attachmentCount in 1..10 && draft.attachmentIds.distinct().size == attachmentCount)
            val staged = mutableListOf<MmsWirePart>()
            val payload = try {
                // Text is charged first in UTF-8 bytes, so a 300,000 budget with 1,000 bytes of
                // text leaves 299,000 for attachments.
                var remainingAttachmentBytes = budget - (draft.text.orEmpty().toByteArray(Charsets.UTF_8).size)
                draft.attachmentIds.forEach { id ->
                    val record = requireNotNull(dao.mmsAttachment(id))
                    require(record.conversationId == draft.conversationId && record.processingState == "READY")
                    record.subscriptionId?.let { require(it == plan.subscriptionId) }
                    val type = cipher.decrypt(record.mimeTypeEncrypted).let {
                        when {
                            // A processed payload is typed as JPEG or MP4 whatever the original
                            // image or video subtype was.
                            record.processedPayloadId != null && it.startsWith("image/") -> "image/jpeg"
                            record.processedPayloadId != null && it.startsWith("video/") -> "video/mp4"
                            else -> it
                        }
                    }
                    // Each read is capped at the bytes still left, so with 299,000 left a
                    // 200,000-byte first part leaves 99,000 for the next, and an exhausted budget
                    // fails here.
                    require(type in PlatformMmsPolicy.types && remainingAttachmentBytes > 0)
                    val source = record.processedPayloadId ?: record.id
                    val bytes = staging.readBytes(source, remainingAttachmentBytes)
                    staged += MmsWirePart(type, bytes)
                    remainingAttachmentBytes -= bytes.size
                }
                // The same overall budget is passed to the encoder.
                val pduBytes = PlatformMmsPdu.encode(
                    applicationContext,
                    draft.recipients.single(),
                    draft.text.orEmpty(),
                    staged,
                    budget
                )
                try {
                    staging.stageBytes(pduBytes, "application/vnd.wap.mms-message", "outgoing.pdu")
                } finally {
                    // The plaintext PDU is wiped even when staging throws.
                    pduBytes.fill(0)
                }
            } finally {
                // Plaintext attachment bytes must not outlive the encoding step.
                staged.forEach { it.bytes.fill(0) }
            }
            val id = UUID.randomUUID().toString()
            try {
                // The SENDING row is written before the watchdog and platform call, with the
                // attachment ids encrypted as one newline-joined string.
                dao.upsertMmsTransaction(
                    MmsTransactionEntity(
                        id,
                        draft.conversationId,
                        DIRECTION,
                        cipher.encrypt(draft.recipients.single()),
                        null,
                        draft.text?.let(cipher::encrypt),
                        payload.id,
                        plan.subscriptionId,
                        "SENDING",
                        0,
                        null,
                        System.currentTimeMillis(),
                        cipher.encrypt(draft.attachmentIds.joinToString("\n")),
                        null
                    )
                )
                MmsSendWatchdog.schedule(applicationContext, id)
                // Request code 0 is shared, but the per-transaction data URI keeps each send's
                // PendingIntent distinct.
                val status = PendingIntent.getBroadcast(
                    applicationContext,
                    0,
                    Intent(applicationContext, PlatformMmsStatusReceiver::class.java)
                        .setData(uri(applicationContext, id)),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                MmsTransportHealth.record(applicationContext, MmsTransportEvent.SEND_REQUESTED)
                AndroidSmsPlanning.manager(applicationContext, plan.subscriptionId)
                    .sendMultimediaMessage(applicationContext, uri(applicationContext, id), null, null, status)
            } catch (exception: Exception) {
                // NonCancellable lets the failure state be written even when cancellation caused
                // the exception.
                withContext(NonCancellable) {
                    dao.finishPlatformMms(id, "FAILED_PERMANENTLY")
                }
                staging.delete(payload.id)
                throw exception
            }
            return id
        }
    }
}
