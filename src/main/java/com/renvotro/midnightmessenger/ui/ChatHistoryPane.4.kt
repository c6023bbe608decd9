package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.carrier.MmsMediaReference
import com.renvotro.midnightmessenger.data.DisplayMessage
import com.renvotro.midnightmessenger.data.MessageLifecyclePolicy
import java.text.DateFormat
import java.util.Date

// History message bubble: lays out the optional selection checkbox and the
// message surface, and builds the highlighted body text and time label.
@Composable
fun HistoryBubble(
    message: DisplayMessage,
    status: MessageStatus,
    query: String,
    threadId: Long?,
    saved: Boolean,
    onOpenMedia: (MmsMediaReference) -> Unit,
    localAttachments: (@Composable () -> Unit)?,
    onRetry: (() -> Unit)? = null,
    retryEnabled: Boolean = true,
    selecting: Boolean = false,
    selected: Boolean = false,
    onSelect: () -> Unit = {},
    onOpen: () -> Unit,
) {
    // Text and meta colours switch to the on-secondary-container colour while selected, so they
    // stay readable on the selected bubble's secondary-container background.
    val palette = MaterialTheme.colorScheme
    val textColor = if (selected) palette.onSecondaryContainer else palette.onSurfaceVariant
    val metaColor = if (selected) palette.onSecondaryContainer else palette.primary
    // The highlighted text is rebuilt only when the body, the query or either highlight colour
    // changes, so a theme switch also recolours existing highlights.
    val bodyText = remember(message.body, query, palette.primaryContainer, palette.onPrimaryContainer) {
        buildAnnotatedString {
            append(message.body)
            // Highlight up to 100 case-insensitive matches of the query.
            if (query.isNotEmpty()) {
                // Matches never overlap because the search resumes after each one; "aaa" searched
                // for "aa" highlights only the span 0 to 2.
                var searchFrom = 0
                var separatorHitLimit = 0
                // The post-increment lets the loop body run at most 100 times, for counts 0 to 99,
                // however many matches the body holds.
                while (separatorHitLimit++ < 100) {
                    // For the body "abcabc" and the query "ABC", this finds 0 and then 3, and the
                    // third search from 6 returns -1 and ends the loop.
                    val match = message.body.indexOf(query, searchFrom, ignoreCase = true)
                    if (match < 0) break
                    addStyle(
                        style = SpanStyle(
                            color = palette.onPrimaryContainer,
                            background = palette.primaryContainer,
                        ),
                        start = match,
                        end = match + query.length,
                    )
                    searchFrom = match + query.length
                }
            }
        }
    }
    // The label is cached per timestamp only and shows just the short time of day in the default
    // locale, with no date.
    val time = remember(message.sentAtMillis) {
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.sentAtMillis))
    }
    // Both labels are resolved here because the semantics block below is not composable and cannot
    // call stringResource itself.
    val selectLabel = stringResource(R.string.main_history_select_message)
    val deselectLabel = stringResource(R.string.main_history_deselect_message)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (selecting) {
            // The box is enabled when the message is already selected or deletable, so a selected
            // message can always be unchecked but a non-deletable one cannot be checked.
            Checkbox(
                checked = selected,
                onCheckedChange = { onSelect() },
                enabled = selected || MessageLifecyclePolicy.canDelete(message),
                modifier = Modifier.semantics {
                    contentDescription = if (selected) deselectLabel else selectLabel
                },
            )
        }
        // The weight gives the bubble all the width the checkbox leaves, and the alignment pushes
        // outgoing messages to the end side.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = if (message.outgoing) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // While selecting, a tap is announced as selecting the message; otherwise it is
            // announced as opening message actions.
            val selectMessage = if (selecting) {
                selectLabel
            } else {
                stringResource(R.string.main_history_message_actions)
            }
            Surface(
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .combinedClickable(
                        onClickLabel = selectMessage,
                        onLongClickLabel = selectLabel,
                        onLongClick = if (MessageLifecyclePolicy.canDelete(message)) {
                            onSelect
                        } else {
                            null
                        },
                        onClick = onOpen,
                    ),
                shape = midnightShape(18.dp),
                color = when {
                    // Selection takes precedence over direction, so a selected outgoing message
                    // uses the secondary container and not the surface variant.
                    selected -> palette.secondaryContainer
                    message.outgoing -> palette.surfaceVariant
                    else -> palette.surface
                },
                border = if (selected) BorderStroke(2.dp, palette.primary) else null,
            ) {
                // The precomputed text, time label and colours are passed down, so the content
                // reuses the cached values.
                HistoryBubbleContent(message, metaColor, bodyText, selecting, localAttachments, query, threadId, onOpenMedia, onRetry, retryEnabled, saved, time, status, selected, palette, textColor)
            }
        }
    }
}
