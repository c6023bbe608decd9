/*
 * Applies a conversation timer, stores any error and clears busy. It closes the dialog only when
 * the timer was set.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun runTimerDialogAction(
    context: Context,
    conversationId: String,
    seconds: Int,
    onClose: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    // setTimer yields an error message, or null on success
    val result = SignalMessaging.setTimer(context, conversationId, seconds)
    error.value = result
    // Cleared whether or not setTimer failed.
    busy.value = false
    if (error.value == null) onClose()
}
