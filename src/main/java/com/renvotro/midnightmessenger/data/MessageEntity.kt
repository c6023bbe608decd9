/*
 * Room row for one stored message in the messages table, keyed by id, with sender and body kept
 * only as encrypted byte arrays.
 */
package com.renvotro.midnightmessenger.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderEncrypted: ByteArray,
    val bodyEncrypted: ByteArray,
    val sentAtMillis: Long,
    val direction: String,
    val deliveryState: String,
    val carrierMessageId: Long?,
)
