package com.renvotro.midnightmessenger.data

/**
 * A stored conversation row: the human-readable and content-bearing columns are held as
 * ciphertext, while the routing and sort columns stay plaintext.
 */
data class ConversationEntity(
    val id: String,
    /** Routing key; stays readable. */
    val channel: String,
    val displayNameEncrypted: ByteArray,
    val addressEncrypted: ByteArray,
    val previewEncrypted: ByteArray,
    /** Encrypted composer draft, if any. */
    val draftEncrypted: ByteArray?,
    /** Thread sort key; numeric, so it stays readable. */
    val updatedAtMillis: Long,
    val unreadCount: Int,
    val participantCount: Int,
    val archived: Boolean,
    /** Carrier-side thread id, if known. */
    val carrierThreadId: Long?
)
