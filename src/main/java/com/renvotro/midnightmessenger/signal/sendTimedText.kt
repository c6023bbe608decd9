package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Sends [text] with the timer value [at]. On success the draft is cleared; the
 * returned error is null then.
 */
@Suppress("LongParameterList")
internal suspend fun sendTimedText(
    context: Context,
    peerAccountId: String,
    text: String,
    at: Long,
    draftField: MutableState<TextFieldValue>,
    isSelf: Boolean,
    quietNote: MutableState<Boolean>,
): String? {
    // at is passed as expiresInSeconds, so the caller supplies seconds.
    val result = SignalMessaging.sendText(
        context, peerAccountId, text,
        expiresInSeconds = at,
    )
    // Null means success. On error the draft keeps the text and afterSend is skipped.
    if (result == null) {
        setDraft(draftField, "")
        afterSend(peerAccountId, isSelf, quietNote, null, false)
    }
    return result
}
