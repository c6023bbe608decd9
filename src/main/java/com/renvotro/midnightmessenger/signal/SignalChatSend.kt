/*
 * Sends or edits the composed chat message and then brings the composer's Compose state holders in
 * line with the outcome. An edit target takes priority, then Undo Send, then a direct send. An
 * Undo Send that is undone restores the composer and returns early, so the error and cleanup steps
 * below never run for it. A null failure string counts as success and clears translation, effect
 * and preview state. A failure may put the draft back. The `sending` flag is cleared both on the
 * undone return and at the normal end.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.LinkPreview
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.signalpilot.TranslationMark

// The text-send step of `SignalChatScreen()`: edits the target message or sends
// the composed text, then settles the composer state from the result.
internal suspend fun sendComposed(
    translated: Pair<String, TranslationMark>?,
    translate: ChatTranslateHandle,
    target: ChatEntry?,
    context: Context,
    text: String,
    undoable: Boolean,
    peerAccountId: String,
    reply: ChatEntry?,
    fx: MessageEffect?,
    outgoing: String,
    card: LinkPreview?,
    tappedAt: Long,
    draft: String,
    draftField: MutableState<TextFieldValue>,
    replyTo: MutableState<ChatEntry?>,
    armedEffect: MutableState<MessageEffect?>,
    sending: MutableState<Boolean>,
    error: MutableState<String?>,
    isSelf: Boolean,
    quietNote: MutableState<Boolean>,
    linkPreview: MutableState<LinkPreview?>,
    removedPreviewUrl: MutableState<String?>,
    editing: MutableState<ChatEntry?>,
) {
    // The original text is included only when a translation exists and the user chose to include
    // it. The edit path ignores this flag.
    val sendOriginal = translated != null && translate.choice.includeOriginal
    val failure = if (target != null) {
        // Editing sends the raw `text`, not `outgoing`, and ignores undo, reply, link card and
        // effect.
        SignalMessaging.editMessage(context, target, text)
    } else if (undoable) {
        // Undo Send: hold briefly, then send. Undone before it goes out
        // puts the draft, reply, and effect back.
        val app = context.applicationContext ?: context
        when (val outcome = UndoSend.hold(peerAccountId, text) {
            SignalMessaging.sendText(
                app, peerAccountId, outgoing,
                reply, card, fx, mark = translated?.second,
                sendOriginal = sendOriginal,
            )
        }) {
            UndoSend.Outcome.Undone -> {
                setDraft(
                    draftField, UndoSendRules.restoredDraft(
                        text, draftField.value.text,
                    ),
                )
                // Reply and effect are filled back only if still empty, so a newer choice made
                // during the hold is kept.
                if (replyTo.value == null) replyTo.value = reply
                if (armedEffect.value == null) armedEffect.value = fx
                sending.value = false
                // This returns before `error` is written, so `afterSend` and the failure restore
                // are skipped.
                return
            }
            is UndoSend.Outcome.Sent -> outcome.error
        }
    } else {
        SignalMessaging.sendText(
            context, peerAccountId, outgoing, reply, card, fx,
            mark = translated?.second, sendOriginal = sendOriginal,
        )
    }
    error.value = failure
    if (error.value == null) translate.translator.clearOutgoing()
    if (error.value == null) armedEffect.value = null
    // The last argument tells `afterSend` whether this was an edit.
    afterSend(peerAccountId, isSelf, quietNote, error.value, target != null)
    if (error.value == null) {
        linkPreview.value = null
        removedPreviewUrl.value = null
    }
    // On failure, restore the draft, reply and edit target when the rules allow it,
    // taking into account whether the message was already recorded.
    if (error.value != null) {
        // `recorded` is false for edits; for new sends it checks this conversation's outgoing
        // timestamps against the tap time.
        val recorded = target == null &&
                ComposerSendClear.recorded(
                    SignalMessaging.conversation(peerAccountId)
                        .filter { it.outgoing }
                        .map { it.at },
                    tappedAt,
                )
        // When the rules allow it, the text goes back into the composer, and the reply and edit
        // target return only into empty slots.
        if (ComposerSendClear.restores(text, draft, recorded)) {
            setDraft(draftField, text)
            if (replyTo.value == null) replyTo.value = reply
            if (editing.value == null) editing.value = target
        }
    }
    sending.value = false
}
