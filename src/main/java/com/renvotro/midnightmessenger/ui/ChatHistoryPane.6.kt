/*
 * Shows a modal dialog for one chat message, with its body, delivery status, transport warning,
 * timestamp and the actions that apply to it. The status, time text and quote/forward offers are
 * worked out once at the top and reused in the slots passed to MessageActionPanel: primary
 * actions, extra actions and notes. The copied and delete-confirmation flags are kept here and
 * handed down with setters, so the primary actions can change them. User choices go back to the
 * caller through the callbacks.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.MessageLifecyclePolicy
import com.renvotro.midnightmessenger.data.SavedMessageRef
import java.text.DateFormat
import java.util.Date

/**
 * actionBusy turns off the select button and also goes to the primary actions. canReuse gates the
 * AI reply button. onShowInConversation is optional, and its button only appears when a handler is
 * given.
 */
@Composable
private fun MessageDetailsDialog(
    message: DisplayMessage,
    conversationId: String,
    now: Long,
    canReuse: Boolean,
    onReuse: () -> Unit,
    onClose: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onSelect: () -> Unit,
    actionBusy: Boolean,
    onAiReply: () -> Unit,
    onQuote: (MessageDraftOffer) -> Unit,
    onForward: (String) -> Unit,
    onShowInConversation: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val status = MessagePresentation.status(message, now)
    // Both flags are remembered per message id, so showing a different message resets them to
    // false instead of keeping a stale "copied" or pending delete confirmation.
    var copied by remember(message.id) { mutableStateOf(false) }
    var confirmDelete by remember(message.id) { mutableStateOf(false) }
    // Marks plain SMS by id prefix. Any message with an MMS part is excluded, so it gets the MMS
    // label in the transport `when` below instead.
    val local = message.mms == null &&
        (message.id.startsWith("local-sms:") ||
            message.id.startsWith("carrier-sms:"))
    // Uses the default locale's date-time format and only reformats when the timestamp changes.
    val timeText = remember(message.sentAtMillis) {
        DateFormat.getDateTimeInstance().format(Date(message.sentAtMillis))
    }
    // The quote offer may be null. It is rebuilt only when the message id, conversation or body
    // changes.
    val replyOffer = remember(message.id, conversationId, message.body) {
        MessageDraftActions.quote(conversationId, message)
    }
    // A null forward offer together with a non-null quote offer triggers the note shown at the end
    // of the notes.
    val forwardOffer = remember(conversationId, message.id, message.body) {
        MessageDraftActions.forward(conversationId, message)
    }
    AppAlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(R.string.main_history_message_details)) },
        text = {
            // Keyed by message id so the panel's state does not carry over between messages.
            key(message.id) {
                MessageActionPanel(
                    body = message.body,
                    statusLabel = stringResource(status.labelRes),
                    transportLabel = when {
                        // Messages that are neither MMS nor prefixed SMS get an empty transport
                        // label.
                        message.mms != null -> stringResource(R.string.main_history_mms_not_e2ee)
                        local -> stringResource(R.string.main_history_sms_not_e2ee)
                        else -> ""
                    },
                    primaryActions = {
                        MessageDetailsPrimaryActions(
                            message,
                            canReuse,
                            actionBusy,
                            onRetry,
                            status,
                            onReuse,
                            replyOffer,
                            onQuote,
                            forwardOffer,
                            onForward,
                            copied,
                            { copied = it },
                            context,
                            confirmDelete,
                            { confirmDelete = it },
                            onDelete
                        )
                    },
                    actions = {
                        if (MessageLifecyclePolicy.canDelete(message)) {
                            // Selection is only offered for messages the lifecycle policy lets you
                            // delete. The same check adds the "delete unavailable" note below when
                            // it fails.
                            TextButton(
                                onClick = onSelect,
                                enabled = !actionBusy
                            ) {
                                Text(stringResource(R.string.main_history_select_messages))
                            }
                        }
                        if (SavedMessageRef.valid(conversationId, message.id)) {
                            // The save toggle only appears when the conversation and message ids
                            // form a valid SavedMessageRef.
                            SavedMessageToggle(
                                SavedMessageRef(conversationId, message.id)
                            )
                        }
                        if (onShowInConversation != null) {
                            TextButton(onClick = onShowInConversation) {
                                Text(stringResource(R.string.main_history_show_in_conversation))
                            }
                        }
                        if (!message.outgoing &&
                            message.body.isNotEmpty()
                        ) {
                            // AI reply is offered only for incoming messages with a non-empty
                            // body.
                            TextButton(
                                onClick = onAiReply,
                                enabled = canReuse
                            ) {
                                Text(stringResource(R.string.ai_reply_action))
                            }
                        }
                    },
                    notes = {
                        Text(
                            timeText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text(
                            stringResource(status.explanationRes),
                            style = MaterialTheme.typography.bodySmall
                        )
                        if (!MessageLifecyclePolicy.canDelete(message)) {
                            Text(
                                stringResource(R.string.main_history_delete_unavailable),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        if (replyOffer != null && forwardOffer == null) {
                            // Explains why forwarding is missing even though quoting is available.
                            Text(
                                stringResource(R.string.main_history_too_long_forward),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onClose) {
                // Dismiss uses the same onClose as tapping outside the dialog.
                Text(stringResource(R.string.dismiss))
            }
        }
    )
}
