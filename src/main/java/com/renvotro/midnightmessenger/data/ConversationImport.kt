package com.renvotro.midnightmessenger.data

import com.renvotro.midnightmessenger.model.ChannelSecurity

/**
 * The plaintext fields of one conversation being imported.
 */
data class ConversationImport(
    val id: String,
    val displayName: String,
    val address: String,
    val preview: String,
    val updatedAtMillis: Long,
    val unreadCount: Int,
    val security: ChannelSecurity,
    val participantCount: Int = 1,
    val archived: Boolean = false,
    /** Composer draft, if any. */
    val draft: String? = null,
    /** Carrier-side thread id, if known. */
    val carrierThreadId: Long? = null
)
