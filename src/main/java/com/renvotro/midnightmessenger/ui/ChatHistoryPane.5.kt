/*
 * Draws one message bubble in a chat history list with Compose. The caller passes in the message,
 * its styled body, its selection and delete state, and its status text. A Surface holds a Column
 * of optional rows: the sender, the body, slot or placeholder content, a line naming a matching
 * attachment, MMS attachment notes, and a footer Row with the transport chip, delete, saved marker
 * and time or status. Whether `message.mms` is null decides most of the MMS-only rows.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.carrier.MmsHistoryPart
import com.renvotro.midnightmessenger.data.DisplayMessage

/**
 * Nothing here is stateful except the remembered attachment match. Every visibility choice comes
 * from the parameters, so the caller must keep `historyOnly`, `contentSlot`, `threadId` and the
 * delete flags consistent with the message.
 */
@Composable
internal fun HistoryBubble(
    message: DisplayMessage,
    shape: Shape,
    annotatedBody: AnnotatedString,
    selected: Boolean,
    selectedDescription: String,
    bubbleDescription: String,
    historyOnly: Boolean,
    contentSlot: (@Composable () -> Unit)?,
    searchQuery: String, // Query used to surface a matching attachment name.
    threadId: Long?,
    onOpenAttachment: (MmsHistoryPart) -> Unit,
    onDeleteFromPhone: (() -> Unit)?,
    deleteEnabled: Boolean,
    savedOnPhone: Boolean,
    timeText: String,
    status: MessageStatus,
    suppressFailedStatus: Boolean,
    secondaryColor: Color,
    metadataColor: Color,
) {
    // A null value means a non-MMS message. In that case the sender line, the attachment list and
    // the limited or no-content notes are all skipped.
    val attechment = message.mms
    val scheme = androidx.compose.material3.MaterialTheme.colorScheme
    Surface(
        modifier = Modifier
            .semantics {
                // When the bubble is selected, its spoken description is replaced with
                // `selectedDescription`, not added to.
                contentDescription =
                    if (selected) selectedDescription else bubbleDescription
            },
        shape = shape,
    ) {
        // Vertical padding is 8dp at COMPACT density and 10dp at any other density. Horizontal
        // padding stays at 14dp.
        Column(
            modifier = Modifier
                .padding(
                    horizontal = 14.dp,
                    vertical = (if (LocalAppearancePreferences.current.density == InterfaceDensity.COMPACT) 8 else 10).dp,
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Sender line for received MMS rows.
            if (attechment != null && !message.outgoing) {
                Text(
                    text = attechment.sender.ifBlank {
                        androidx.compose.ui.res.stringResource(
                            com.renvotro.midnightmessenger.R.string.main_history_sender_unavailable,
                        )
                    },
                    style = MaterialTheme.typography.labelMedium,
                    color = secondaryColor,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The check is `isNotEmpty`, not `isNotBlank`, so a body of only spaces still gets a
            // Text row.
            if (message.body.isNotEmpty()) {
                Text(
                    text = annotatedBody,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            // Live rows show the caller's slot, and a null slot shows nothing. History-only rows
            // get a generic attachment label, but only when the id starts with "received-mms:".
            if (!historyOnly) {
                contentSlot?.invoke()
            } else if (message.id.startsWith("received-mms:")) {
                Text(
                    text = androidx.compose.ui.res.stringResource(
                        com.renvotro.midnightmessenger.R.string.main_history_mms_attachment
                    ),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Names the first attachment matching the query when the body itself does not match.
            val matchingAttachmentName = remember(
                attechment?.parts,
                message.body,
                searchQuery,
            ) {
                // Take the query "pdf", the body "see attached", and parts named "photo.jpg" and
                // "report.PDF". The result is "report.PDF", because the comparison ignores case.
                // An empty query gives null, and so does a body that contains the query. The
                // remember keys make this recompute when the parts, the body or the query change.
                if (searchQuery.isEmpty() || message.body.contains(searchQuery, ignoreCase = true)) {
                    null
                } else {
                    attechment?.parts
                        ?.firstOrNull { it.name.contains(searchQuery, ignoreCase = true) }
                        ?.name
                }
            }
            if (matchingAttachmentName != null) {
                Text(
                    text = androidx.compose.ui.res.stringResource(
                        com.renvotro.midnightmessenger.R.string.main_history_matching_attachment,
                        matchingAttachmentName,
                    ),
                    style = MaterialTheme.typography.labelMedium,
                    color = secondaryColor,
                )
            }
            if (attechment != null) {
                // Carrier MMS ids carry the numeric message id after the prefix.
                val attachmentMediaId = message.id
                    .removePrefix("carrier-mms:")
                    .toLongOrNull()
                // With the id "carrier-mms:42", the media id is 42 and the list can show. A
                // "received-mms:" id keeps its prefix after removePrefix, so `toLongOrNull`
                // returns null and the list is skipped. The list also needs a non-history row and
                // a known thread.
                if (!historyOnly && threadId != null && attachmentMediaId != null) {
                    MmsHistoryAttachments(
                        threadId,
                        attachmentMediaId,
                        attechment.parts,
                        onOpenAttachment,
                    )
                }
                // Shown whenever the MMS payload is marked limited, whether or not any parts or
                // body text are present.
                if (attechment.limited) {
                    Text(
                        text = androidx.compose.ui.res.stringResource(
                            com.renvotro.midnightmessenger.R.string.main_history_content_limited,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Shown only when both the body and the parts list are empty, so an MMS row never
                // renders without content.
                if (message.body.isEmpty() && attechment.parts.isEmpty()) {
                    Text(
                        text = androidx.compose.ui.res.stringResource(
                            com.renvotro.midnightmessenger.R.string.main_history_no_content,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip label is chosen from the message id and from whether an MMS payload
                // exists.
                TransportChip(
                    TransportLabels.forCarrierMessage(
                        message.id,
                        attechment != null,
                    ),
                )
                // The button is present only when a delete callback is given. `deleteEnabled` only
                // greys it out.
                if (onDeleteFromPhone != null) {
                    TextButton(
                        onClick = onDeleteFromPhone,
                        enabled = deleteEnabled,
                    ) {
                    }
                }
                if (savedOnPhone) {
                    Icon(
                        imageVector = Icons.Default.Bookmark,
                        contentDescription = androidx.compose.ui.res.stringResource(
                            com.renvotro.midnightmessenger.R.string.main_history_saved_on_phone,
                        ),
                        modifier = Modifier.size(14.dp),
                        tint = secondaryColor,
                    )
                }
                val metadata =
                    if (message.outgoing) {
                        // Outgoing rows add the delivery status label, giving for example "10:42 ·
                        // " followed by the label. Received rows show only the time.
                        timeText + " \u00b7 " + androidx.compose.ui.res.stringResource(status.labelRes)
                    } else {
                        timeText
                    }
                Text(
                    text = metadata,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (!suppressFailedStatus && message.deliveryState == "FAILED") {
                        scheme.error
                    } else {
                        metadataColor
                    },
                )
            }
        }
    }
}
