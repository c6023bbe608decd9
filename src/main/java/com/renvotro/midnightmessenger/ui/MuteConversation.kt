package com.renvotro.midnightmessenger.ui

import android.content.Context

import com.renvotro.midnightmessenger.data.AndroidChatOptions
import com.renvotro.midnightmessenger.model.Conversation

/**
 * Mute [conversation] until [until] with the chosen [reviewedDeadline], waiting for the write's
 * result.
 */
suspend fun muteConversation(context: Context?, conversation: Conversation, reviewedDeadline: Long, until: Long): Boolean =
    AndroidChatOptions.mute(context!!, conversation.id, reviewedDeadline, until).await()
