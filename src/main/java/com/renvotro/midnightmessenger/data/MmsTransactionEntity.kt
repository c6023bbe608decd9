/*
 * Room row for one MMS transaction. Recipients, subject, text and attachment IDs are stored as
 * encrypted byte arrays, next to the delivery state, attempt count and timing fields.
 */
package com.renvotro.midnightmessenger.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * state and nextAttemptAtMillis each get their own separate index rather than one combined index.
 */
@Entity(tableName = "mms_transactions", indices = [Index("state"), Index("nextAttemptAtMillis")])
data class MmsTransactionEntity(
    @PrimaryKey val id: String,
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
