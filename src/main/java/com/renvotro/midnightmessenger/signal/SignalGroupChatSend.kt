/*
 * Sends a composed group message in one of three ways and then brings the composer state in line
 * with the result. If there is an edit target, the existing message is edited. If the message is
 * not undoable, it is sent at once. Otherwise `UndoSend.hold` wraps a `SendGroupTextOutcome`, and
 * the user can still undo it. An undo puts the draft, reply, mentions and effect back and returns
 * early. Otherwise the send error is published, success clears the translator and armed effect, a
 * quiet privacy note may be shown, and on failure the draft can be restored for a retry.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.signalpilot.TranslationMark
import kotlinx.coroutines.CoroutineScope

/**
 * Edits, sends or holds (for undo) a group message, then updates the composer state
 * and restores the draft when the send failed.
 */
internal class SignalGroupChatSend(
    val translated: Pair<String, TranslationMark>?,
    val translate: ChatTranslateHandle,
    val target: ChatEntry?,
    val context: Context,
    val text: String,
    val undoable: Boolean,
    val groupId: String,
    val reply: ChatEntry?,
    val mentioned: SnapshotStateMap<String, String>,
    val names: Map<String, String>,
    val fx: MessageEffect?,
    val outgoing: String,
    val mentionIds: List<String>,
    val tappedAt: Long,
    val draft: String,
    val draftField: MutableState<TextFieldValue>,
    val replyTo: MutableState<ChatEntry?>,
    val armedEffect: MutableState<MessageEffect?>,
    val sending: MutableState<Boolean>,
    val error: MutableState<String?>,
    val quietNote: MutableState<Boolean>,
    val editing: MutableState<ChatEntry?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The original text goes along only when a translation exists and the translator's choice
        // asks for it. Both new-message paths use this flag.
        val includeOriginal = translated != null && translate.choice.includeOriginal
        // Edits send the raw `text` without reply, mentions or effect. New messages send
        // `outgoing`, which can differ from `text`.
        val sendError = if (target != null) {
            SignalMessaging.editMessage(
                context = context,
                target = target,
                text = text,
            )
        } else if (!undoable) {
            SignalMessaging.sendGroupText(
                context = context,
                groupId = groupId,
                text = outgoing,
                replyTo = reply,
                mentionIds = mentionIds,
                effect = fx,
                translation = translated?.second,
                includeOriginal = includeOriginal,
            )
        } else {
            // If `applicationContext` is null, the held send falls back to the context it was
            // given.
            val app = context.applicationContext ?: context
            // This uses the same "group:" key format as `snackText` below, so undo holds and quiet
            // notes are keyed per group.
            val conversationId = "group:" + groupId
            val send = SendGroupTextOutcome(app, groupId, outgoing, reply, mentionIds, fx, translated, includeOriginal)
            // `hold` resolves either as `Undone` or as `Sent`, which carries the error returned by
            // `send`.
            when (val outcome = UndoSend.hold(conversationId, text, send = send::invoke)) {
                UndoSend.Outcome.Undone -> {
                    // `UndoSendRules` decides how the held text is merged with whatever is now in
                    // the field.
                    draftField.value = draftField.value.copy(text = UndoSendRules.restoredDraft(text, draftField.value.text))
                    // The reply and the effect are put back only if the user has not chosen new
                    // ones meanwhile.
                    if (replyTo.value == null) {
                        replyTo.value = reply
                    }
                    mentioned.putAll(names)
                    if (armedEffect.value == null) {
                        armedEffect.value = fx
                    }
                    sending.value = false
                    // Nothing was sent, so publishing the error, clearing state and checking for a
                    // note are all skipped.
                    return
                }

                is UndoSend.Outcome.Sent -> outcome.error
            }
        }
        error.value = sendError
        if (sendError == null) {
            translate.translator.clearOutgoing()
        }
        if (sendError == null) {
            armedEffect.value = null
        }
        val snackText = "group:" + groupId
        val newlyWritten = if (sendError == null) {
            // After a successful send, the last outgoing entry is taken as the row just written.
            // On failure it stays null.
            SignalMessaging.groupConversation(groupId).lastOrNull { it.outgoing }
        } else {
            null
        }
        val recentlyPosted = QuietSendNotes.wasShown(snackText)
        // A missing row counts the same as a queued one when deciding whether to show the note.
        val snack = QuietPrivacy.shouldShow(
            sendError,
            target != null,
            false,
            newlyWritten == null || SignalMessaging.isQueued(newlyWritten),
            recentlyPosted,
        )
        if (snack) {
            QuietSendNotes.markShown(snackText)
            quietNote.value = true
        }
        if (sendError != null) {
            // Whether an outgoing row was recorded for this tap (only for new messages, not edits).
            val acknowledged = tappedAt
                .takeUnless { target != null }
                ?.let { instant ->
                    SignalMessaging.groupConversation(groupId)
                        .filter { entry -> entry.outgoing }
                        .map { entry -> entry.at }
                        .let { timestamps -> ComposerSendClear.recorded(timestamps, instant) }
                } ?: false
            // For edits `acknowledged` is false, because `tappedAt` is dropped when `target` is
            // set. `ComposerSendClear.restores` then decides from `text` and the `draft` snapshot
            // alone.
            if (ComposerSendClear.restores(text, draft, acknowledged)) {
                draftField.value = draftField.value.copy(text = text)
                if (replyTo.value == null) {
                    replyTo.value = reply
                }
                if (editing.value == null) {
                    // Putting the edit target back makes a retry edit the same message again.
                    editing.value = target
                }
                mentioned.putAll(names)
            }
        }
        // This runs on every non-undone path, after the draft has been restored.
        sending.value = false
    }
}
