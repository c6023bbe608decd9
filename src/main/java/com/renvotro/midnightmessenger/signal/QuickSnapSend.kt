package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState

/**
 * Send a media shot from the instant-snap preview. Close on delivery; on failure keep
 * the preview up and show the returned reason.
 */
internal suspend fun sendQuickSnap(
    onSend: suspend (PreparedMedia) -> String?,
    shot: PreparedMedia,
    onClose: () -> Unit,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val sendError = onSend(shot)
    // Cleared on both outcomes, before closing or showing the reason, so a failed send can be
    // retried.
    sending.value = false
    if (sendError == null) onClose() else error.value = sendError
}
