package com.renvotro.midnightmessenger.data

/**
 * A status report for one part, by partIndex, of a message.
 */
data class SmsPartStatusEntity(
    val messageId: String,
    val partIndex: Int,
    val phase: String,
    val succeeded: Boolean,
)
