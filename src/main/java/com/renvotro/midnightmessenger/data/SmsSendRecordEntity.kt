package com.renvotro.midnightmessenger.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The SIM and part count one outgoing SMS was handed to the carrier with.
 */
@Entity(tableName = "sms_send_records")
data class SmsSendRecordEntity(
    @PrimaryKey val messageId: String,
    val subscriptionId: Int?,
    val partCount: Int,
    val createdAtMillis: Long,
)
