package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.data.ChatOptions
import com.renvotro.midnightmessenger.data.ChatOptionsRepository
import com.renvotro.midnightmessenger.model.Conversation

/** Flip [conversation]'s pin. */
suspend fun setPinnedToggle(repository: ChatOptionsRepository, conversation: Conversation, now: ChatOptions): Boolean =
    repository.setPinned(conversation.id, !now.pinned).await()
