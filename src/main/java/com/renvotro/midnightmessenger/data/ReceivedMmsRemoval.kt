/*
 * Clears the stored data behind an incoming MMS row that is marked DELETING. It finds the row's
 * transaction, decrypts its newline-separated attachment id list and checks every record and
 * payload id. It then removes each attachment with its payloads, and finally marks the transaction
 * DELETED. Broken invariants throw; a missing transaction or a failed payload removal returns
 * false.
 */
package com.renvotro.midnightmessenger.data

internal class ReceivedMmsRemoval(
    private val dao: InboxDao,
    private val cipher: InboxFieldCipher,
    private val removePayload: (String) -> Boolean,
) {
    suspend fun remove(row: MessageEntity): Boolean {
        // Rows without this prefix have nothing to clear, so they count as done.
        if (!row.id.startsWith("received-mms:")) return true
        check(row.deliveryState == "DELETING")
        val transactionId = row.id.removePrefix("received-mms:")
        val transaction = dao.mmsTransaction(transactionId) ?: return false
        check(
            transaction.conversationId == row.conversationId &&
                transaction.direction == "PLATFORM_INCOMING" &&
                transaction.state in setOf("RECEIVED", "DELETED"),
        )
        // A RECEIVED transaction with no id list returns false, while a DELETED one yields an
        // empty list and continues.
        if (transaction.state == "RECEIVED" && transaction.attachmentIdsEncrypted == null) return false
        val ids = transaction.attachmentIdsEncrypted?.let(cipher::decrypt)?.lineSequence()
            ?.filter(String::isNotBlank)?.toList().orEmpty()
        // For example, "a\n\nb" gives two ids; more than ten or any duplicate throws.
        check(ids.size <= 10 && ids.distinct().size == ids.size)
        val attachments = ids.mapNotNull { dao.mmsAttachment(it) }
        attachments.forEach {
            check(it.conversationId == row.conversationId && it.state in setOf("RECEIVED", "DELETING"))
        }
        val referencedPayloadIds = attachments.flatMap { attachment ->
            listOfNotNull(attachment.id, attachment.previewPayloadId, attachment.processedPayloadId)
        } + listOfNotNull(transaction.stagedPayloadId)
        // Every id is checked before any deletion, so a malformed one throws with nothing changed.
        referencedPayloadIds.forEach { payloadId ->
            check(Regex("[0-9a-f-]{36}").matches(payloadId))
        }
        for (attachment in attachments) {
            dao.hideReceivedAttachment(attachment.id, row.conversationId)
            for (payloadId in listOfNotNull(
                attachment.id,
                attachment.previewPayloadId,
                attachment.processedPayloadId,
            ).distinct()) {
                // Returning here leaves earlier attachments already deleted.
                if (!removePayload(payloadId)) return false
            }
            dao.deleteMmsAttachment(attachment.id)
        }
        transaction.stagedPayloadId?.let { if (!removePayload(it)) return false }
        dao.upsertMmsTransaction(
            transaction.copy(
                attachmentIdsEncrypted = cipher.encrypt(""),
                stagedPayloadId = null,
                state = "DELETED",
            ),
        )
        return true
    }
}
