/*
 * Schedules a chat message through the extras store and reports the outcome in the composer state.
 * On success it sets a note that describes how and when the message is held. On failure it sets an
 * error and, when the restore check allows it, puts the draft, reply and mentions back.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

internal suspend fun scheduleChatMessage(
    context: Context,
    conversationKey: String,
    text: String,
    at: Long,
    repeat: Repeat,
    draft: String,
    reply: ChatEntry?,
    mentioned: SnapshotStateMap<String, String>,
    names: Map<String, String>,
    scheduledNote: MutableState<String?>,
    error: MutableState<String?>,
    draftField: MutableState<TextFieldValue>,
    replyTo: MutableState<ChatEntry?>,
) {
    val held = ChatExtrasStore.scheduleAnywhere(context, conversationKey, text, at, repeat = repeat)
    // Any result other than NOT_SCHEDULED counts as success.
    if (held != ChatExtrasStore.Held.NOT_SCHEDULED) {
        setScheduledNote(scheduledNote, scheduledNotice(context, held, at))
    } else {
        setError(error, context.getString(R.string.comm_schedule_failed))
        // Put the unsent text, reply target and mentions back into the composer.
        if (ComposerSendClear.restores(text, draft, incognito = false)) {
            setDraft(draftField, text)
            // A reply target that is already set is kept, and the saved one only fills an empty
            // slot.
            if (getReplyTo(replyTo) == null) setReplyTo(replyTo, reply)
            mentioned.putAll(names)
        }
    }
}
