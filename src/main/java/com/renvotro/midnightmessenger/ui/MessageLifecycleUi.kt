package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvotro.midnightmessenger.data.AndroidChatOptions
import com.renvotro.midnightmessenger.data.ChatOptions
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.LocalMessageTimer
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The RowScope receiver matches Material3 button content slots, which lay these children out in a
 * row.
 */
private val cancelTextButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val deleteConfirmationText: @Composable () -> Unit = { Text("Delete this message?") }

/**
 * A null description keeps the 18dp icon out of accessibility output, since the Delete text
 * already names the button.
 */
private val deleteFilledTonalButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.DeleteOutline,
        null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("Delete")
}

private val cancelTextButtonContent2: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val deleteEllipsisTextButtonContent: @Composable RowScope.() -> Unit = { Text("Delete…") }

private val cancelTextButtonContent3: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val cancelTextButtonContent4: @Composable RowScope.() -> Unit = { Text("Cancel") }

private val disappearingOnThisPhoneText: @Composable () -> Unit = { Text("Disappearing on this phone") }

/*
 * Compose screens for deleting messages from this phone and for setting a conversation's local
 * auto-delete timer. The timer status line and the timer dialog both read chat options from
 * `AndroidChatOptions.get` and collect its `state` flow, keyed by conversation id. The timer
 * dialog keeps the user's pick as a draft and writes it with `repository.update` in a coroutine.
 * It closes when the update returns true and shows an error when it returns false. The other
 * composables hold no data state: callers own the busy flag, the selection count and the delete
 * actions, and every dialog refuses dismissal while busy.
 */
@Composable
fun LocalMessageTimerStatus(conversationId: String) {
    // The application context is the `remember` key, so the options object is fetched again only
    // if that context changes.
    val context = LocalContext.current.applicationContext
    val options = remember(context) { AndroidChatOptions.get(context) }
    val state by options.state.collectAsStateWithLifecycle()
    // A conversation with no entry, or with a retention of 0, gives 0 here, so no status line is
    // drawn.
    val duration = state.entries[conversationId]?.localRetentionMillis ?: 0L
    // The label waits for the state to report ready, so a default 0 read before loading never
    // flickers into view.
    if (state.ready && duration > 0L) {
        Text(
            "On this phone · ${LocalMessageTimer.fromMillis(duration).label}",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
fun MessageDeleteDialog(
    message: DisplayMessage,
    busy: Boolean,
    onClose: () -> Unit,
    onDelete: () -> Unit,
) {
    AppAlertDialog(
        // The dialog cannot be dismissed while the deletion is running.
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(onClick = onDelete, enabled = !busy) {
                // While busy, both buttons are disabled and the label changes, so this dialog
                // cannot fire onDelete a second time during a running delete.
                Text(if (busy) "Deleting…" else "Delete")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("Cancel") }
        },
        title = { Text("Delete this message?") },
        text = { MessageDeleteBody(message) },
    )
}

@Composable
fun MessageDeleteBody(message: DisplayMessage) {
    // The body is capped at 340dp and scrolls, so a long message cannot push the dialog buttons
    // off screen.
    Column(
        modifier = Modifier
            .heightIn(max = 340.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A body that is empty or only whitespace shows the placeholder instead. Long text is cut
        // to four lines.
        Text(
            message.body.ifBlank { "Picture or attachment" },
            maxLines = 4,
            overflow = TextOverflow.Ellipsis,
        )
        Text("Removes this message, attached media and saved reference from this phone. Other people keep their copies.")
        Text(
            "Your draft and exported files stay. This can't be undone.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun MessageHistoryActions(
    searching: Boolean,
    allowDelete: Boolean,
    onSearch: () -> Unit,
    onDelete: () -> Unit,
) {
    // FlowRow wraps the buttons onto a new line when the width is too small to fit them side by
    // side.
    FlowRow(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onClick = onSearch) {
            Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            // One callback both opens and closes search. The caller flips `searching`, and that
            // flip changes this label.
            Text(if (searching) "Close search" else "Search")
        }
        // The Delete button is left out entirely, not just disabled, when allowDelete is false.
        if (allowDelete) {
            FilledTonalButton(onClick = onDelete) {
                Text("Delete")
            }
        }
    }
}

@Composable
fun MessageSelectionBar(
    count: Int,
    busy: Boolean,
    onCancel: () -> Unit,
    onReview: () -> Unit,
) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        // The button text color is set to match the secondaryContainer surface, so the buttons
        // stay readable on that background.
        val colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSecondaryContainer)
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.Center,
        ) {
            TextButton(onClick = onCancel, enabled = !busy, colors = colors) { Text("Cancel") }
            // A count of 0 shows a prompt instead of "0 selected".
            Text(
                if (count == 0) "Choose messages" else "$count selected",
                modifier = Modifier.padding(vertical = 14.dp),
                style = MaterialTheme.typography.titleSmall,
            )
            // Review needs at least one selection and no running delete. For example, count 3 with
            // busy false enables it, but count 0 does not.
            TextButton(onClick = onReview, enabled = !busy && count > 0, colors = colors) { Text("Review") }
        }
    }
}

@Composable
fun MessageBatchDeleteDialog(
    messages: List<DisplayMessage>,
    busy: Boolean,
    onClose: () -> Unit,
    onDelete: () -> Unit,
) {
    // Dismissal and busy handling match the single-message dialog. The title picks singular or
    // plural from the list size: 1 gives "Delete 1 message?", 3 gives "Delete 3 messages?", and an
    // empty list gives "Delete 0 messages?".
    AppAlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(onClick = onDelete, enabled = !busy) {
                Text(if (busy) "Deleting…" else "Delete")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("Cancel") }
        },
        title = { Text("Delete ${messages.size} ${if (messages.size == 1) "message" else "messages"}?") },
        text = { MessageBatchDeleteBody(messages) },
    )
}

@Composable
fun MessageBatchDeleteBody(messages: List<DisplayMessage>) {
    Column(
        modifier = Modifier
            .heightIn(max = 400.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "From this phone only. Other people keep their copies.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Each entry is preceded by a divider and numbered from 1, so the second message reads "2
        // · Sent · …".
        messages.forEachIndexed { index, message ->
            HorizontalDivider()
            val direction = if (message.outgoing) "Sent" else "Received"
            // The formatted time is remembered per timestamp and uses the device's default locale
            // with short date and time styles.
            val time = remember(message.sentAtMillis) {
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(message.sentAtMillis))
            }
            Text(
                "${index + 1} · $direction · $time",
                style = MaterialTheme.typography.labelMedium,
            )
            // The text is cut to 200 characters before layout, then ellipsized at two lines.
            Text(
                message.body.ifBlank { "Picture or attachment" }.take(200),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // This closing divider separates the last message from the footer note.
        HorizontalDivider()
        Text(
            "Includes attached media and saved references. Your draft and exports stay. Can't be undone.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun LocalMessageTimerDialog(conversationId: String, onClose: () -> Unit) {
    val context = LocalContext.current.applicationContext
    val repository = remember(context) { AndroidChatOptions.get(context) }
    // `retryLoad` runs once when the dialog enters the composition, and again only if the
    // repository instance changes.
    LaunchedEffect(repository) { repository.retryLoad() }
    val settings by repository.state.collectAsStateWithLifecycle()
    // With no stored entry, a default ChatOptions stands in, so `current` is never null.
    val options = settings.entries[conversationId] ?: ChatOptions()
    // The draft resets to the stored timer whenever the conversation or its stored options change.
    // A pick the user has not applied is lost if the options update while the dialog is open.
    var draft by remember(conversationId, options) { mutableStateOf(LocalMessageTimer.fromMillis(options.localRetentionMillis)) }
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    val scope = rememberCoroutineScope()
    // The chips and Apply are usable only when loading has finished without failure.
    val preferencesReady = settings.ready && !settings.failed
    LocalMessageTimerContent(
        current = options,
        choice = draft,
        ready = preferencesReady,
        busy = saving,
        error = failed,
        onChoose = { timer ->
            draft = timer
            failed = false
        },
        onClose = onClose,
        onApply = {
            if (!saving) {
                // The `!saving` check plus setting saving before launching stops a second tap from
                // starting a parallel update.
                saving = true
                failed = false
                // The draft is captured now, so the coroutine writes the value that was shown when
                // Apply was tapped.
                val selected = draft
                scope.launch {
                    // Only the local timer changes, and only if the stored options are still the
                    // ones shown. Saving is cleared on both outcomes, so a failed update re-enables
                    // the controls for another try.
                    saveLocalRetention(repository, conversationId, selected, options, context, onClose, failedState, savingState)
                }
            }
        },
    )
}

@Composable
fun LocalMessageTimerContent(
    current: ChatOptions,
    choice: LocalMessageTimer,
    ready: Boolean,
    busy: Boolean,
    error: Boolean,
    onChoose: (LocalMessageTimer) -> Unit,
    onClose: () -> Unit,
    onApply: () -> Unit,
) {
    // Apply also needs the choice to differ from the stored value. If the stored timer equals the
    // current pick, there is nothing to save and Apply stays disabled.
    AppAlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            TextButton(onClick = onApply, enabled = ready && !busy && choice.millis != current.localRetentionMillis) {
                Text(if (busy) "Saving…" else "Apply")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !busy) { Text("Cancel") }
        },
        title = { Text("Automatic deletion on this phone") },
        text = { LocalMessageTimerBody(current, choice, ready, busy, error, onChoose) },
    )
}

@Composable
fun LocalMessageTimerBody(
    current: ChatOptions,
    choice: LocalMessageTimer,
    ready: Boolean,
    busy: Boolean,
    error: Boolean,
    onChoose: (LocalMessageTimer) -> Unit,
) {
    // The details section starts collapsed each time this body enters the composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This line always shows the stored value, not the draft, so the user can compare it with
        // the highlighted chip.
        Text(
            "Current: ${LocalMessageTimer.fromMillis(current.localRetentionMillis).label}",
            style = MaterialTheme.typography.labelLarge,
        )
        // There is one full-width chip per timer value, in enum order, and only the chip equal to
        // the draft is selected.
        LocalMessageTimer.entries.forEach { mode ->
            FilterChip(
                selected = choice == mode,
                onClick = { onChoose(mode) },
                label = { Text(mode.label) },
                modifier = Modifier.fillMaxWidth(),
                enabled = ready && !busy,
            )
        }
        // The explanation follows the draft, not the stored value. Locale.ROOT keeps the
        // lowercased label independent of the device language.
        Text(
            if (choice == LocalMessageTimer.OFF) {
                "Keep messages until you delete them. Cleanup already started will still finish. Turning Off can't restore deleted messages."
            } else {
                "New messages disappear from this phone after ${choice.label.lowercase(Locale.ROOT)}. Older messages, drafts and failed or unfinished sends stay."
            },
        )
        Text("Other people keep their copies.", style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { expanded = !expanded }) {
            Text(if (expanded) "Hide details" else "How this works")
        }
        if (expanded) {
            Text(
                "Local copies, attached media and saved references are removed. Carriers may retain copies; exported files stay.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Android runs cleanup periodically and may delay it while the phone sleeps. Keep CarrierMSG as your default SMS app to remove Android's copies. Each changed timer starts a new future-message interval.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // This warning appears when preferences are not yet loaded or failed to load, the same
        // state that disables the chips and Apply.
        if (!ready) {
            Text(
                "Chat preferences are unavailable. Close and reopen after they load.",
                color = MaterialTheme.colorScheme.error,
            )
        }
        // The error clears when another chip is chosen, because onChoose resets it, or when Apply
        // is tapped again.
        if (error) {
            Text(
                "Couldn't apply this timer. Review the current setting and try again.",
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
