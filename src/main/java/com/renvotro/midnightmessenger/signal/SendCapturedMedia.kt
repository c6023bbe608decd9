package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.ui.AppHaptic

/**
 * Sends [taken] through [onSend]: a null result means success and closes the dialog, otherwise
 * the dialog stays open with the error text in [note].
 */
internal suspend fun sendCapturedMedia(
    onSend: suspend (PreparedMedia) -> String?,
    taken: PreparedMedia,
    haptic: (AppHaptic) -> Unit,
    onClose: () -> Unit,
    sending: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    val error = onSend(taken)
    // Cleared before branching, so the flag resets on both success and error.
    sending.value = false
    if (error == null) {
        haptic(AppHaptic.SENT)
        // Closes only after the haptic, and only when onSend returned null.
        onClose()
    } else {
        haptic(AppHaptic.ERROR)
        note.value = error
    }
}
