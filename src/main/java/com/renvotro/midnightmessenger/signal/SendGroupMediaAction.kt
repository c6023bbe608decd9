/*
 * Sends prepared media with an optional caption to the group and turns any non-cancellation
 * exception into a localized failure message. After a failed captioned send, it checks for a
 * recorded outgoing entry and may put the caption back into the composer, then clears the sending
 * flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.AdultMediaPolicy
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun sendGroupMediaAction(
    context: Context,
    groupId: String,
    prepared: PreparedMedia,
    caption: String?,
    screenExisting: Boolean,
    sentAt: Long,
    draft: String?,
    adultTimerSeconds: MutableState<Int>,
    error: MutableState<String?>,
    draftField: MutableState<TextFieldValue>,
    sending: MutableState<Boolean>,
) {
    val failure = try {
        // Unlike resolveGroupMediaSend, the timer applies whenever the adult flag is set, whatever
        // the file's MIME type.
        val disappear = if (screenExisting) {
            // The post timer also takes the group's own disappearing timer into account.
            AdultMediaPolicy.postTimer(
                chosen = adultTimerSeconds.value,
                chatTimer = SignalMessaging.timer(groupId),
            )
        } else {
            null
        }
        SignalMessaging.sendGroupMedia(
            context,
            groupId,
            prepared,
            caption,
            disappearSeconds = disappear,
        )
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a send failure.
        throw e
    } catch (e: Exception) {
        context.getString(R.string.comm_file_send_failed)
    }
    error.value = failure
    // Restoring is only considered after a failure with a caption, since a null caption has
    // nothing to put back.
    if (error.value != null && caption != null) {
        // Whether an outgoing entry was recorded for this tap despite the error.
        val recorded = ComposerSendClear.recorded(
            SignalMessaging.groupConversation(groupId)
                .filter { it.outgoing }
                .map { it.at },
            sentAt,
        )
        if (
            ComposerSendClear.restores(
                body = caption,
                draft = draft,
                consumed = recorded,
            )
        ) {
            setDraft(draftField, caption)
        }
    }
    // Reached on every non-cancelled path, after any draft restore.
    sending.value = false
}
