package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.ChatOptionsRepository
import com.renvotro.midnightmessenger.messaging.PrivateRetentionPreset
import com.renvotro.midnightmessenger.model.Conversation

/**
 * Apply the private-message retention [preset] to [conversation], waiting for the write's result.
 */
suspend fun applyPrivateRetention(
    repository: ChatOptionsRepository,
    conversation: Conversation,
    preset: PrivateRetentionPreset,
): Boolean = repository.setPrivateRetention(conversation.id, preset.code).await()
