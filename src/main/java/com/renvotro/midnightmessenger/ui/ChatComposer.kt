package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R

/**
 * The composer row: an attachments slot, the outlined text field and either a
 * send button or a voice button.
 *
 * The text field wraps up to four lines; at a large OS text scale it caps at two
 * lines. The caller hands this row pre-resolved values for availability
 * ([enabled], [available]), for whether sending is possible ([canSend]) and for
 * whether the send target reviews an MMS ([reviewMms]).
 */
@Composable
fun ChatComposer(
    value: TextFieldValue,
    onValue: (TextFieldValue) -> Unit,
    enabled: Boolean,
    available: Boolean,
    hasAttachments: Boolean,
    canSend: Boolean,
    reviewMms: Boolean,
    onSend: () -> Unit,
    onVoice: () -> Unit,
    attachments: @Composable () -> Unit
) {
    // Centred alignment keeps the side buttons level with the field as it grows from one line to
    // four.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The attachments slot is drawn first, at the start of the row.
        attachments()
        // weight(1f) gives the field all the width left after the attachments slot and the
        // trailing button.
        OutlinedTextField(
            modifier = Modifier.weight(1f),
            value = value,
            onValueChange = onValue,
            enabled = enabled,
            minLines = 1,
            maxLines = if (LocalDensity.current.fontScale >= 1.5f) 2 else 4,
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            shape = midnightShape(28.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = Color.Transparent
            ),
            placeholder = {
                Text(
                    stringResource(
                        if (available) R.string.main_composer_placeholder else R.string.main_composer_unavailable
                    )
                )
            }
        )
        // isBlank treats whitespace-only text as empty, so spaces alone still show the voice
        // button. Any attachment switches to send even with no text.
        if (value.text.isBlank() && !hasAttachments) {
            // Voice button while there is nothing to send.
            IconButton(onClick = onVoice, enabled = enabled) {
                Icon(
                    Icons.Filled.Mic,
                    contentDescription = stringResource(R.string.main_composer_call),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // Send follows canSend rather than enabled, so the field can stay editable while
            // sending is blocked.
            FilledIconButton(onClick = onSend, enabled = canSend) {
                // The label tells accessibility services whether a tap reviews an MMS or sends an
                // SMS, following reviewMms.
                Icon(
                    Icons.AutoMirrored.Filled.Send,
                    contentDescription = stringResource(
                        if (reviewMms) R.string.main_review_mms else R.string.main_composer_send_sms
                    )
                )
            }
        }
    }
}
