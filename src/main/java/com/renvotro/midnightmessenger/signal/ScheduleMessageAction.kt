package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.R

/**
 * Schedule-message action. Holds the message in [ChatExtrasStore] for sending at [at],
 * reports the outcome and, when [ComposerSendClear] says so, puts [text] back into the composer.
 */
internal suspend fun scheduleMessageAction(
    context: Context,
    peerAccountId: String,
    text: String,
    at: Long,
    repeat: Repeat?,
    draft: String,
    scheduledNote: MutableState<String?>,
    error: MutableState<String?>,
    draftField: MutableState<TextFieldValue>
) {
    // Any Held value except NOT_SCHEDULED counts as scheduled, and that one flag drives both the
    // error and the restore below.
    val held = ChatExtrasStore.scheduleAnywhere(context, peerAccountId, text, at, repeat = repeat)
    // The notice is set before the failure check, so it is updated on failure too.
    scheduledNote.value = scheduledNotice(context, held, at)
    val scheduled = held != ChatExtrasStore.Held.NOT_SCHEDULED
    if (!scheduled) {
        error.value = context.getString(R.string.chat_schedule_failed)
    }
    if (ComposerSendClear.restores(text, draft, scheduled)) {
        // Put the text back into the composer.
        draftField.value = TextFieldValue(text, TextRange(text.length))
    }
}
