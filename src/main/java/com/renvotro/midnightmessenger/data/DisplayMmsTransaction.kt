/*
 * Summarizes one MMS transaction for display: direction, retry attempt and schedule, provider
 * message id, and linked attachment ids.
 */
package com.renvotro.midnightmessenger.data

data class DisplayMmsTransaction(
    val id: String,
    val direction: String,
    val recipientCount: Int,
    val attachmentCount: Int,
    val state: String,
    val attempt: Int,
    val nextAttemptAtMillis: Long?,
    val createdAtMillis: Long,
    val providerMessageId: Long?,
    val attachmentIds: List<String> = emptyList(),
    val conversationId: String? = null,
)
