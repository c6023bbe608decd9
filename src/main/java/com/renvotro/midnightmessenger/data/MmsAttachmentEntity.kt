/*
 * Defines the Room row for one MMS attachment; its MIME type, original name and processing error
 * are stored as encrypted bytes, while sizes, dimensions, progress and carrier byte limits are
 * plain columns.
 */
package com.renvotro.midnightmessenger.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indexes let queries select one conversation's attachments or order them by creation time
 * without scanning the whole table.
 */
@Entity(tableName = "mms_attachments", indices = [Index("conversationId"), Index("createdAtMillis")])
data class MmsAttachmentEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val mimeTypeEncrypted: ByteArray,
    val originalNameEncrypted: ByteArray,
    val plaintextBytes: Long,
    val quality: String,
    val state: String,
    val createdAtMillis: Long,
    val previewPayloadId: String?,
    val width: Int?,
    val height: Int?,
    val durationMillis: Long?,
    val estimatedOutputBytes: Long?,
    val processedPayloadId: String?,
    val actualOutputBytes: Long?,
    val processingState: String,
    val processingErrorEncrypted: ByteArray?,
    val processingProgress: Int,
    val subscriptionId: Int?,
    val carrierMaximumBytes: Int,
    val usableMediaBytes: Int,
    val budgetSource: String
)
