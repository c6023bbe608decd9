/*
 * Schedules a captioned photo for a future time through ChatExtrasStore, then updates the composer
 * states from the Held result. The notice is set from that result on every call, a NOT_SCHEDULED
 * result also sets an error message, and ComposerSendClear decides whether the caption goes back
 * into the draft.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.R

/**
 * Schedules a future-dated photo, reports a failure to schedule and
 * restores the caption when ComposerSendClear asks for it.
 */
suspend fun scheduleChatPhoto(
    context: Context,
    peerAccountId: String,
    caption: String,
    at: Long,
    photo: PreparedMedia?,
    draft: String,
    scheduledNote: MutableState<String?>,
    error: MutableState<String?>,
    draftField: MutableState<TextFieldValue>,
) {
    val ctx = context
    val held = ChatExtrasStore.scheduleAnywhere(ctx, peerAccountId, caption, at, photo)
    scheduledNote.value = scheduledNotice(ctx, held, at)
    // Any Held value other than NOT_SCHEDULED counts as scheduled.
    val scheduled = held != ChatExtrasStore.Held.NOT_SCHEDULED
    if (!scheduled) {
        error.value = ctx.getString(R.string.chat_schedule_failed)
    }
    // The outcome is passed along with the caption and draft, so the restore decision depends on
    // whether scheduling succeeded.
    if (ComposerSendClear.restores(caption, draft, scheduled)) {
        setDraft(draftField, caption)
    }
}
