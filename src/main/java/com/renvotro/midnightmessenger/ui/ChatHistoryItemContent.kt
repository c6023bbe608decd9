/*
 * Renders one row of the chat history list: a date header where the day changes, a label on the
 * focused search match, and the message bubble with its retry, selection, long-press and media
 * callbacks. ChatHistoryItemContent holds the list data and the shared MutableState handles, and
 * invoke reads them for one index. The bubble's callbacks come from the top-level factory
 * functions below, which write back into those same states, so one row's action is seen by every
 * row. A long press turns on selection mode with one id chosen, and later taps add or remove ids.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.MessageLifecyclePolicy
import kotlinx.coroutines.CoroutineScope
import com.renvotro.midnightmessenger.carrier.MmsMediaReference
import java.text.DateFormat
import java.util.Date

/**
 * Holds all the data one row needs, so the list can call a single instance for each index. The
 * fields ending in Delegate are shared states that the callbacks read and write.
 * selectedMessageIds is read once, for the checked flag, while the tap handler works on
 * selectedMessagesDelegate.
 */
class ChatHistoryItemContent(
    private val items: List<DisplayMessage>,
    private val messages: List<DisplayMessage>,
    private val nowDelegate: MutableState<Long>,
    private val searching: Boolean,
    private val filter: HistorySearchFilter,
    private val savedIds: Set<String>,
    private val actionBusyDelegate: MutableState<Boolean>,
    private val canReuse: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val conversationId: String,
    private val actionNoticeDelegate: MutableState<String?>,
    private val strings: Context,
    private val selectedIdDelegate: MutableState<String?>,
    private val onReuse: (String) -> Unit,
    private val selectedMessageIds: Set<String>,
    private val threadId: Long?,
    private val selectedMessagesDelegate: MutableState<Set<String>>,
    private val selectingDelegate: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val focusedMatchIdDelegate: MutableState<String?>,
    private val selectedMediaDelegate: MutableState<SelectedMedia?>,
    private val localAttachmentContent: @Composable (LocalAttachment) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // index must lie in items.indices, because items[index] throws otherwise.
        val message = items[index]
        val day = remember(message.sentAtMillis) { dayKey(message.sentAtMillis) }
        // The item at index + 1 is compared with this row. getOrNull gives null past the end of
        // the list, and that case always gets a date header.
        val newerMessage = items.getOrNull(index + 1)
        val newerDay = remember(newerMessage?.sentAtMillis) { newerMessage?.let { dayKey(it.sentAtMillis) } }
        // Only QUEUED and SENDING rows carry the live clock. Every other row passes 0L, so its
        // status key stays fixed and clock ticks never recompute its status.
        val renderedNow =
            if (message.deliveryState == "QUEUED" || message.deliveryState == "SENDING") {
                nowDelegate.value
            } else {
                0L
            }
        // The status is recomputed only when one of these keys changes. For a pending row this
        // happens on each change of nowDelegate.
        val status = remember(
            message.id,
            message.outgoing,
            message.deliveryState,
            message.sentAtMillis,
            renderedNow,
        ) { MessagePresentation.status(message, renderedNow) }
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Date header where the adjacent message falls on another day.
            if (newerMessage == null || newerDay != day) {
                // The string is cached per day key and formatted in the default locale's MEDIUM
                // date style, from this row's own timestamp.
                val localizedDate = remember(day) {
                    DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(message.sentAtMillis))
                }
                Text(
                    text = localizedDate,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center,
                )
            }
            // The label appears only while searching, and only on the row whose id equals the
            // focused match id.
            if (searching && message.id == focusedMatchIdDelegate.value) {
                Text(
                    text = stringResource(R.string.main_history_selected_match),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The arguments are positional. The search query is passed only while searching, and
            // an empty string stands in otherwise.
            HistoryBubble(
                message,
                status,
                if (searching) filter.query else "",
                threadId,
                message.id in savedIds,
                remember { mediaSelector(selectedMediaDelegate) },
                attachmentContent(localAttachmentContent, message),
                if (!selectingDelegate.value && MessageLifecyclePolicy.canRetry(message)) {
                    // The keys include the message, so a row that is reused for another message
                    // gets a lambda bound to the new one.
                    remember(actionBusyDelegate, canReuse, scope, context, conversationId, actionNoticeDelegate, strings, selectedIdDelegate, onReuse, message) {
                        retryAction(
                            message,
                            canReuse,
                            scope,
                            actionBusyDelegate,
                            context,
                            conversationId,
                            strings,
                            onReuse,
                            actionNoticeDelegate,
                            selectedIdDelegate,
                        )
                    }
                } else {
                    null
                },
                canReuse && !actionBusyDelegate.value,
                selectingDelegate.value,
                message.id in selectedMessageIds,
                remember(actionBusyDelegate, selectedMessagesDelegate, actionNoticeDelegate, strings, selectingDelegate, keyboard, focus, message) {
                    selectMessageAction(
                        message,
                        strings,
                        keyboard,
                        focus,
                        actionBusyDelegate,
                        selectedMessagesDelegate,
                        actionNoticeDelegate,
                        selectingDelegate,
                    )
                },
                remember(selectingDelegate, actionBusyDelegate, selectedMessagesDelegate, actionNoticeDelegate, strings, keyboard, focus, message, selectedIdDelegate) {
                    // Like the tap lambda, it is keyed on the message, so a long press always acts
                    // on the message shown in this row.
                    longPressAction(
                        message,
                        selectingDelegate,
                        strings,
                        keyboard,
                        focus,
                        actionBusyDelegate,
                        selectedMessagesDelegate,
                        actionNoticeDelegate,
                        selectedIdDelegate,
                    )
                },
            )
        }
    }
}

/** The attachment opened from a row: the carrier part it refers to. */
typealias SelectedMedia = MmsMediaReference

/** A row's local attachments are looked up by the message id. */
typealias LocalAttachment = String

/** Opening a part from a row selects it for the media viewer. */
internal fun mediaSelector(selected: MutableState<SelectedMedia?>): (MmsMediaReference) -> Unit = { selected.value = it }

/** The row's local attachment slot, drawn by the caller's content for this message. */
internal fun attachmentContent(
    content: @Composable (LocalAttachment) -> Unit,
    message: DisplayMessage,
): (@Composable () -> Unit) = { content(message.id) }

/** Retry for one row, through the pane's shared [retry]. */
internal fun retryAction(
    message: DisplayMessage,
    canReuse: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    context: Context,
    conversationId: String,
    strings: Context,
    onReuse: (String) -> Unit,
    notice: MutableState<String?>,
    selectedId: MutableState<String?>,
): () -> Unit = { retry(canReuse, scope, busy, context, conversationId, strings, onReuse, notice, selectedId, message) }

/** A tap while selecting: toggles this message's id, up to the 100-message limit. */
internal fun selectMessageAction(
    message: DisplayMessage,
    strings: Context,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    busy: MutableState<Boolean>,
    selectedMessages: MutableState<Set<String>>,
    notice: MutableState<String?>,
    selecting: MutableState<Boolean>,
): () -> Unit = {
    if (!busy.value && selecting.value) {
        // The whole tap is ignored while busy or when selection mode is off. It reads the current
        // set once and replaces it with a new one.
        val ids = selectedMessages.value
        // Order matters here. Removal is checked first, so a full set can still shrink. For
        // example, with 100 ids chosen, tapping a chosen row leaves 99, but tapping an unchosen
        // row keeps 100 and shows the limit notice.
        selectedMessages.value = when {
            message.id in ids -> ids - message.id
            ids.size >= 100 -> ids.also { notice.value = strings.getString(R.string.main_history_select_limit, 100) }
            // Only messages that the policy allows to be deleted can be added. Others leave the
            // set unchanged and show no notice.
            MessageLifecyclePolicy.canDelete(message) -> ids + message.id
            else -> ids
        }
        // The keyboard and focus are dismissed after every tap that passes the guard, even when
        // the set did not change.
        keyboard?.hide()
        focus.clearFocus()
    }
}

/** A long press starts selection with this message already chosen. */
internal fun longPressAction(
    message: DisplayMessage,
    selecting: MutableState<Boolean>,
    strings: Context,
    keyboard: SoftwareKeyboardController?,
    focus: FocusManager,
    busy: MutableState<Boolean>,
    selectedMessages: MutableState<Set<String>>,
    notice: MutableState<String?>,
    selectedId: MutableState<String?>,
): () -> Unit = {
    if (!busy.value && MessageLifecyclePolicy.canDelete(message)) {
        // This runs only when not busy and when the message can be deleted. It replaces any
        // earlier selection with this single id instead of adding to it.
        selecting.value = true
        selectedMessages.value = setOf(message.id)
        // The single selected id and any pending notice are cleared, so neither stays on screen
        // once multi-selection begins.
        selectedId.value = null
        notice.value = null
        keyboard?.hide()
        focus.clearFocus()
    }
}
