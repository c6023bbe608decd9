/*
 * Immutable row for one conversation; by default it is a one-person, fully read, unarchived chat.
 */
package com.renvotro.midnightmessenger.model

data class Conversation(
    val id: String,
    val displayName: String,
    val address: String,
    val preview: String,
    val time: String,
    val unread: Int = 0,
    val security: ChannelSecurity,
    val participantCount: Int = 1,
    val archived: Boolean = false,
)
