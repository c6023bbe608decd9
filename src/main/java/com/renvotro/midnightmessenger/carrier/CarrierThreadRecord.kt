/*
 * Immutable summary of one carrier thread: recipients, optional name, snippet, update time, unread
 * count and media flag.
 */
package com.renvotro.midnightmessenger.carrier

data class CarrierThreadRecord(
    val threadId: Long,
    val recipients: List<String>,
    val displayName: String?,
    val snippet: String,
    val updatedAtMillis: Long,
    val unreadCount: Int,
    val containsMedia: Boolean
)
