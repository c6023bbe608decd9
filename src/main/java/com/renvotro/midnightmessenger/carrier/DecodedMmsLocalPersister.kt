/*
 * Turns a decoded incoming MMS into stored records: it validates the message, finds or creates its
 * conversation, stages each attachment and any image preview, then writes conversation, message
 * and attachment rows through one DAO call. Each staged id is recorded as it is created, so a
 * failure at any later step deletes those payloads and returns a failed Result.
 */
package com.renvotro.midnightmessenger.carrier

import com.renvotro.midnightmessenger.data.ConversationEntity
import com.renvotro.midnightmessenger.data.InboxDao
import com.renvotro.midnightmessenger.data.InboxFieldCipher
import com.renvotro.midnightmessenger.data.MessageEntity
import com.renvotro.midnightmessenger.data.MmsAttachmentEntity
import java.time.Instant
import java.util.UUID

class DecodedMmsLocalPersister(
    private val dao: InboxDao,
    private val cipher: InboxFieldCipher,
    private val staging: EncryptedMmsStagingStore,
) {
    /**
     * Returns the conversation id on success; a non-null transactionId selects the received-notice
     * path, which also needs attempt.
     */
    suspend fun persist(
        decoded: DecodedMms,
        providerMessageId: Long?,
        receivedAt: Instant = Instant.now(),
        transactionId: String? = null,
        threadId: Long? = null,
        attempt: Int? = null,
    ): Result<String> {
        // Ids of staged payloads, removed again if persisting fails.
        val staged = mutableListOf<String>()
        return runCatching {
            val violations = IncomingDecodedMmsPolicy.validate(decoded)
            // All violations are joined with "; " into one IllegalArgumentException, before
            // anything is staged.
            require(violations.isEmpty()) { violations.joinToString("; ") }
            // With a thread id the lookup uses "carrier:<id>"; otherwise each conversation's
            // address is decrypted and the first one equal to the sender is taken.
            val existingCandidate = if (threadId != null) {
                dao.conversationById("carrier:$threadId")
            } else {
                dao.allConversations().firstOrNull { cipher.decrypt(it.addressEncrypted) == decoded.sender }
            }
            // A new conversation gets "carrier:<threadId>", e.g. carrier:42, when a thread is
            // known, else a random UUID.
            val conversationId = existingCandidate?.id ?: threadId?.let { "carrier:$it" } ?: UUID.randomUUID().toString()
            // Blank or over-255-character names fall back to a 1-based name, so an unnamed third
            // attachment becomes attachment-3.
            val payloads = decoded.attachments.mapIndexed { index, attachment ->
                val safeName = attachment.filename?.takeIf { it.isNotBlank() && it.length <= 255 } ?: "attachment-${index + 1}"
                staging.stageBytes(attachment.bytes, attachment.mimeType, safeName).also { staged += it.id }
            }
            // One entry per attachment in the same order, so index i later pairs with payloads[i];
            // non-images and failed previews give null.
            val previewAssets = decoded.attachments.map { attachment ->
                if (!attachment.mimeType.startsWith("image/")) return@map null
                val jpeg = IncomingMmsPreview.jpeg(attachment.bytes) ?: return@map null
                // The preview bytes are zeroed in finally, even when staging throws.
                try {
                    staging.stageBytes(jpeg, "image/jpeg", "preview.jpg").also { staged += it.id }.id
                } finally {
                    jpeg.fill(0)
                }
            }
            // Body falls back from text to subject to a count: two attachments give "2 MMS
            // attachments", one gives "1 MMS attachment".
            val text = decoded.text?.takeIf { it.isNotBlank() }
                ?: decoded.subject?.takeIf { it.isNotBlank() }
                ?: "${decoded.attachments.size} MMS attachment${if (decoded.attachments.size == 1) "" else "s"}"
            // Name, address, draft and flags carry over from an existing conversation; preview
            // (capped at 500 characters) and timestamp are replaced.
            val conversation = ConversationEntity(
                id = conversationId,
                channel = "CARRIER_MMS",
                displayNameEncrypted = existingCandidate?.displayNameEncrypted ?: cipher.encrypt(decoded.sender),
                addressEncrypted = existingCandidate?.addressEncrypted ?: cipher.encrypt(decoded.sender),
                previewEncrypted = cipher.encrypt(text.take(500)),
                draftEncrypted = existingCandidate?.draftEncrypted,
                updatedAtMillis = receivedAt.toEpochMilli(),
                // A downloaded message was counted when its notice came.
                unreadCount = (existingCandidate?.unreadCount ?: 0) + if (transactionId == null) 1 else 0,
                participantCount = existingCandidate?.participantCount ?: 1,
                archived = existingCandidate?.archived ?: false,
                carrierThreadId = threadId ?: existingCandidate?.carrierThreadId,
            )
            // Keying the id on the transaction gives the same download the same message id each
            // time.
            val message = MessageEntity(
                id = transactionId?.let { "received-mms:$it" } ?: UUID.randomUUID().toString(),
                conversationId = conversationId,
                senderEncrypted = cipher.encrypt(decoded.sender),
                bodyEncrypted = cipher.encrypt(text),
                sentAtMillis = receivedAt.toEpochMilli(),
                direction = "INCOMING",
                deliveryState = "RECEIVED",
                carrierMessageId = providerMessageId,
            )
            val attachments = payloads.mapIndexed { index, payload ->
                MmsAttachmentEntity(
                    payload.id,
                    conversationId,
                    cipher.encrypt(payload.mimeType),
                    cipher.encrypt(payload.originalName),
                    payload.plaintextBytes,
                    "ORIGINAL",
                    "RECEIVED",
                    receivedAt.toEpochMilli(),
                    previewAssets[index],
                    null,
                    null,
                    null,
                    null,
                    null,
                    payload.plaintextBytes,
                    "READY",
                    null,
                    100,
                    null,
                    10_000_000,
                    10_000_000,
                    "Incoming carrier MMS",
                )
            }
            if (transactionId == null) {
                dao.persistDecodedMms(conversation, message, attachments)
            } else {
                // A null attempt or a false DAO result throws here, which also triggers
                // staged-payload cleanup.
                check(
                    dao.persistReceivedMms(
                        id = transactionId,
                        attempt = requireNotNull(attempt),
                        conversation = conversation,
                        message = message,
                        attachments = attachments,
                        attachmentIdsEncrypted = cipher.encrypt(attachments.joinToString("\n") { it.id }),
                    ),
                )
            }
            conversationId
        }.onFailure {
            // Each delete is wrapped separately so one failing removal neither stops the rest nor
            // replaces the original error.
            staged.forEach { id -> runCatching { staging.delete(id) } }
        }
    }

}
