package com.renvotro.midnightmessenger.data

/**
 * Equality compares the ByteArray fields by reference, not by content.
 */
data class MessageEntity(
    val id: String,
    val conversationId: String,
    val senderEncrypted: ByteArray,
    val bodyEncrypted: ByteArray,
    val sentAtMillis: Long,
    val direction: String,
    val deliveryState: String,
    val carrierMessageId: Long?,
)
