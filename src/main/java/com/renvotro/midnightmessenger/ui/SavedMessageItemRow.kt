/*
 * Draws one bookmarked message as a clickable list row, picked from items by index, and writes
 * user actions back into state holders the caller owns. A tap toggles the item in selectionState
 * while selectingState is true, and otherwise stores its ref in selectedRefState. A long press
 * turns selection mode on and adds the item. While removingState is true, the selection set cannot
 * change and the checkbox is disabled. The row shows the label, a body preview, a type line and,
 * from dialogState, the item's collection and note.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.renvotro.midnightmessenger.data.SavedMessagesState
import com.renvotro.midnightmessenger.data.SavedMessageRef
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.data.SavedCollection
import com.renvotro.midnightmessenger.data.SavedDetails
import com.renvotro.midnightmessenger.data.SavedMessageItem

@Composable
internal fun SavedMessageItemRow(
    items: List<SavedMessageItem>,
    index: Int,
    selectingState: MutableState<Boolean>,
    selectionState: MutableState<Set<SavedMessageRef>>,
    selectedRefState: MutableState<SavedMessageRef?>,
    removingState: MutableState<Boolean>,
    dialogState: State<SavedMessagesState>,
) {
    val item = items[index]
    val selecting = selectingState.value
    // The accessibility label for a tap follows the mode: selecting a bookmark while in selection
    // mode, opening the message otherwise.
    val clickLabel = stringResource(
        if (selecting) R.string.chat_saved_select_bookmark else R.string.chat_saved_open_message,
    )
    val longClickLabel = stringResource(R.string.chat_saved_select_bookmark)
    // The lambdas are remembered only per item, yet stay current because they read each state's
    // value when invoked rather than capturing it.
    val onClick = remember(item) {
        {
            if (selectingState.value) {
                val current = selectionState.value
                if (!removingState.value) {
                    // Membership flips as in a set. With current = {a}, tapping a gives {} and
                    // tapping b gives {a, b}.
                    selectionState.value = if (item.ref in current) current - item.ref else current + item.ref
                }
            } else {
                selectedRefState.value = item.ref
            }
            Unit
        }
    }
    val onLongClick = remember(item) {
        {
            // A long press enters selection mode with this bookmark selected
            selectingState.value = true
            // While removing, a long press still enters selection mode but leaves the set as it
            // was.
            if (!removingState.value) selectionState.value = selectionState.value + item.ref
            Unit
        }
    }
    val modifier = Modifier
        .fillMaxWidth()
        .combinedClickable(
            onClickLabel = clickLabel,
            onLongClickLabel = longClickLabel,
            onLongClick = onLongClick,
            onClick = onClick,
        )
        .padding(horizontal = 18.dp, vertical = 14.dp)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (selectingState.value) {
            Checkbox(
                checked = item.ref in selectionState.value,
                onCheckedChange = remember(item) {
                    { checked: Boolean ->
                        selectionState.value =
                            if (checked) selectionState.value + item.ref else selectionState.value - item.ref
                    }
                },
                enabled = !removingState.value,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(item.label, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty or blank body falls back to a string: the unavailable text when message is
            // null, the attachment text when a message exists without text.
            Text(
                item.message?.body?.takeIf { it.isNotBlank() }
                    ?: stringResource(
                        if (item.message == null) R.string.chat_saved_message_unavailable
                        else R.string.chat_saved_mms_attachment,
                    ),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                buildString {
                    // Only the messageId prefix decides the type, so a ref starting with
                    // "carrier-mms:" reads "MMS · …" and any other reads "SMS · …", with the
                    // archived part added only when item.archived is set.
                    append(if (item.ref.messageId.startsWith("carrier-mms:")) "MMS" else "SMS")
                    append(" · ")
                    append(stringResource(R.string.chat_saved_on_this_phone))
                    if (item.archived) {
                        append(" · ")
                        append(stringResource(R.string.chat_saved_archived_chat))
                    }
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A ref with no details entry gets a fresh SavedDetails() instead of being skipped.
            val details = dialogState.value.details[item.ref] ?: SavedDetails()
            // The collection line shows only for non-UNSORTED collections, and the note line below
            // shows only for non-blank notes.
            if (details.collection != SavedCollection.UNSORTED) {
                Text(
                    details.collection.displayLabel(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (details.note.isNotBlank()) {
                Text(
                    stringResource(R.string.chat_saved_note_line, details.note),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    // The divider sits after the Row, so it is outside the clickable area and its padding.
    MessageDivider(Modifier.padding(horizontal = 18.dp))
}
