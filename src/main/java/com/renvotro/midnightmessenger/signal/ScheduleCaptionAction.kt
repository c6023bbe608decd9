package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.R

/**
 * Schedules the caption with the photo for [at]. On success a notice is shown;
 * otherwise an error is shown and the caption may go back into the composer.
 */
internal suspend fun scheduleCaptionAction(
    context: Context,
    conversationKey: String,
    body: String,
    at: Long,
    attach: PreparedMedia,
    draft: String?,
    scheduledNote: MutableState<String?>,
    error: MutableState<String?>,
    draftField: MutableState<TextFieldValue>,
) {
    // Any result other than NOT_SCHEDULED counts as success, and the notice text is built from
    // that result.
    val held = ChatExtrasStore.scheduleAnywhere(context, conversationKey, body, at, attach)
    if (held != ChatExtrasStore.Held.NOT_SCHEDULED) {
        scheduledNote.value = scheduledNotice(context, held, at)
        return
    }
    // Nothing was scheduled: report it and restore the caption if the composer allows it.
    error.value = context.getString(R.string.comm_schedule_failed)
    // consumed is false because nothing was scheduled, so only the caption and the current draft
    // decide whether the caption returns.
    if (
        ComposerSendClear.restores(
            body = body,
            draft = draft,
            consumed = false,
        )
    ) {
        setDraft(draftField, body)
    }
}
