package com.renvotro.midnightmessenger.data

/**
 * Data-class equality and hashCode compare the ByteArray fields by reference, not by content.
 */
internal data class MmsTransactionEntity(
    val id: String,
    val conversationId: String?,
    val direction: String,
    val recipientsEncrypted: ByteArray,
    val subjectEncrypted: ByteArray?,
    val textEncrypted: ByteArray?,
    val stagedPayloadId: String?,
    val subscriptionId: Int?,
    val state: String,
    val attempt: Int,
    val nextAttemptAtMillis: Long?,
    val createdAtMillis: Long,
    val attachmentIdsEncrypted: ByteArray?,
    val providerMessageId: Long?
)
