package com.renvotro.midnightmessenger.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored conversation row: the human-readable and content-bearing columns are held as
 * ciphertext, while the routing and sort columns stay plaintext.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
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
