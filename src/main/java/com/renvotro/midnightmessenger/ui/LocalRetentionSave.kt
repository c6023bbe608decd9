/*
 * Saves a conversation's local message timer with the current time and the reviewed options (or
 * defaults), then refreshes expiry work and closes on success, or sets the error flag on a false
 * result.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.data.ChatOptions
import com.renvotro.midnightmessenger.data.ChatOptionsRepository
import com.renvotro.midnightmessenger.data.LocalMessageTimer
import com.renvotro.midnightmessenger.data.MessageExpiryWorker

internal suspend fun saveLocalRetention(
    repository: ChatOptionsRepository,
    conversationId: String,
    chosen: LocalMessageTimer,
    reviewed: ChatOptions?,
    context: Context?,
    onClose: () -> Unit,
    error: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    try {
        if (repository.setLocalRetention(conversationId, chosen, System.currentTimeMillis(), reviewed ?: ChatOptions()).await()) {
            MessageExpiryWorker.refresh(context!!)
            onClose()
        } else {
            error.value = true
        }
    } finally {
        // This runs on success, on a false result and when the save throws, so busy is always
        // cleared.
        busy.value = false
    }
}
