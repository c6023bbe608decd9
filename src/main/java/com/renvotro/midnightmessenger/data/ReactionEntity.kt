package com.renvotro.midnightmessenger.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One reaction on a stored message; who reacted and with what stay ciphertext.
 */
@Entity(tableName = "reactions")
data class ReactionEntity(
    @PrimaryKey val id: String,
    val messageId: String,
    val senderEncrypted: ByteArray,
    val emojiEncrypted: ByteArray,
    val createdAtMillis: Long,
)
