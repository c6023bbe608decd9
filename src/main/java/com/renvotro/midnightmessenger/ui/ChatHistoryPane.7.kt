/*
 * Renders the action area of a message details dialog. It shows a full-width retry button when the
 * lifecycle policy allows it, then draft, copy and delete buttons in a wrapping row, a
 * copy-failure note, and a reuse option with a delivery warning. Copying writes the body to the
 * system clipboard as a sensitive plain-text clip. The result goes into two caller-owned states,
 * copied and copyFailed, which set the button label and the failure note on the next
 * recomposition.
 */
package com.renvotro.midnightmessenger.ui

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.MessageLifecyclePolicy

// Action buttons and notes shown in the message details dialog.
@Composable
private fun MessageDetailsActions(
    message: DisplayMessage,
    enabled: Boolean,
    busy: Boolean,
    onRetry: () -> Unit,
    status: MessageStatus,
    onReuseWithoutMessageIds: () -> Unit,
    primaryOffer: MessageDraftOffer?,
    onUseDraft: (MessageDraftOffer) -> Unit,
    contentOffer: MessageDraftOffer?,
    onUseDraftContent: (String) -> Unit,
    copied: MutableState<Boolean>,
    context: Context,
    copyFailed: MutableState<Boolean>,
    onDelete: () -> Unit
) {
    // Retry needs enabled to be true and busy to be false.
    if (MessageLifecyclePolicy.canRetry(message)) {
        Button(
            onClick = onRetry,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled && !busy
        ) { Text(stringResource(R.string.action_retry)) }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both draft buttons appear only when a primary offer exists. A content offer without a
        // primary offer therefore shows nothing.
        primaryOffer?.let { offer ->
            val activateDraft = remember(onUseDraft, offer) { { onUseDraft(offer) } }
            TextButton(onClick = activateDraft, enabled = enabled) {
                Text(stringResource(R.string.action_use_draft))
            }
            // The content button is disabled when contentOffer is null, and the null check inside
            // the lambda repeats that guard.
            val activateDraftContent = remember(contentOffer, onUseDraftContent) {
                { contentOffer?.let { onUseDraftContent(it.text) } }
            }
            TextButton(onClick = activateDraftContent, enabled = enabled && contentOffer != null) {
                Text(stringResource(R.string.action_draft_content))
            }
        }
        // An empty body gets no copy button. The copy button has no enabled flag, so enabled and
        // busy never block it.
        if (message.body.isNotEmpty()) {
            // The keys include both states and the context, so a different message or context
            // rebuilds the lambda.
            val copyMessage = remember(copied, message, context, copyFailed) {
                { copyMessageToClipboard(message, context, copied, copyFailed) }
            }
            TextButton(onClick = copyMessage) {
                Text(
                    stringResource(
                        if (copied.value) R.string.action_copied
                        else R.string.action_copy
                    )
                )
            }
        }
        // Delete ignores enabled; only busy disables it.
        if (MessageLifecyclePolicy.canDelete(message)) {
            TextButton(onClick = onDelete, enabled = !busy) {
                Text(stringResource(R.string.action_delete_message))
            }
        }
    }
    // copyMessageToClipboard clears this flag when a later copy succeeds.
    if (copyFailed.value) {
        Text(
            stringResource(R.string.main_history_copy_failed),
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Reuse is offered only when the status allows it and retry is unavailable, so the two options
    // never show together.
    if (status.canReuse && !MessageLifecyclePolicy.canRetry(message)) {
        OutlinedButton(
            onClick = onReuseWithoutMessageIds, enabled = enabled
        ) {
            Text(stringResource(R.string.main_history_action_reuse_without_transaction))
        }
        Text(
            stringResource(R.string.main_history_delivery_uncertain),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

private fun copyMessageToClipboard(
    message: DisplayMessage,
    context: Context,
    copied: MutableState<Boolean>,
    copyFailed: MutableState<Boolean>
) {
    // Any exception becomes a failed result instead of a crash, including requireNotNull throwing
    // when there is no ClipboardManager.
    val succeeded = runCatching {
        val clip = ClipData.newPlainText("Message", message.body).apply {
            // Flag the clip as sensitive so its content is not shown in clipboard previews.
            description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        requireNotNull(context.getSystemService(ClipboardManager::class.java)).setPrimaryClip(clip)
    }.isSuccess
    // copyFailed is always the inverse of copied. For example, if setPrimaryClip throws, copied
    // ends false and copyFailed ends true.
    copied.value = succeeded
    copyFailed.value = !copied.value
}
