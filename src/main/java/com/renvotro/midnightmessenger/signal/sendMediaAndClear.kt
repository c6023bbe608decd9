package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.R
import kotlin.coroutines.cancellation.CancellationException

/**
 * Sends one prepared attachment and stores the outcome in [errorState]. When the send
 * failed, the caption goes back into the draft if it still belongs there. [sending] is
 * reset at the end either way.
 */
@Suppress("LongParameterList")
internal suspend fun sendMediaAndClear(
    context: Context,
    peerAccountId: String,
    media: PreparedMedia,
    caption: String?,
    once: Boolean,
    tappedAt: Long,
    draft: String?,
    errorState: MutableState<String?>,
    isSelf: Boolean,
    quietNote: MutableState<Boolean>,
    draftField: MutableState<TextFieldValue>,
    sending: MutableState<Boolean>,
) {
    // Any exception becomes the generic failure text, so a failed send always leaves errorState
    // non-null.
    errorState.value = try { SignalMessaging.sendMedia(context, peerAccountId, media, caption, once) }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { context.getString(R.string.chat_media_send_failed) }
    // afterSend runs after success and failure alike, and is given the stored error.
    afterSend(peerAccountId, isSelf, quietNote, errorState.value, false)
    // A failed send keeps the caption: put it back into the draft unless something else
    // is there now. The tap time tells which outgoing row belongs to this send.
    if (errorState.value != null && caption != null) {
        val restored = ComposerSendClear.restores(
            caption,
            draft,
            ComposerSendClear.recorded(
                SignalMessaging.conversation(peerAccountId).filter { it.outgoing }.map { it.at },
                tappedAt,
            ),
        )
        // The caption is restored only when restores agrees, so the user's newer draft text is not
        // overwritten.
        if (restored) setDraft(draftField, caption)
    }
    // Runs whether or not the send threw, because its exceptions are caught above.
    sending.value = false
}
