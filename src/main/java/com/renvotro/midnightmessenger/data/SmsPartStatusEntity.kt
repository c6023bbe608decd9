/*
 * Room stores one outcome per message, part and phase, as the composite primary key enforces.
 */
package com.renvotro.midnightmessenger.data

import androidx.room.Entity

@Entity(tableName = "sms_part_status", primaryKeys = ["messageId", "partIndex", "phase"])
data class SmsPartStatusEntity(
    val messageId: String,
    val partIndex: Int,
    val phase: String,
    val succeeded: Boolean,
)
