/*
 * Compose UI for draft sync: an inline note with an undo button, and a settings switch whose
 * initial state comes from ChatDraftSync and whose every toggle is written straight back to it.
 * The two composables share no state with each other.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType

/** "Draft updated — Undo" inline note: a full-width row announced politely to accessibility
 *  services, with a 48dp undo button that calls [onUndo]. */
@Composable
fun DraftUpdatedNote(onUndo: () -> Unit) {
    // A polite live region makes screen readers announce the note when it appears, without cutting
    // off speech already in progress.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .padding(horizontal = 16.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all leftover width, so the undo button keeps its natural size
        // at the row's end.
        Text(
            stringResource(R.string.draft_sync_updated),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = AppType.bodySmall,
        )
        // heightIn keeps the touch target at least 48dp tall, even if the button's content is
        // shorter.
        TextButton(onClick = onUndo, modifier = Modifier.heightIn(min = 48.dp)) {
            Text(stringResource(R.string.draft_sync_undo))
        }
    }
}

/** The draft sync switch: a 48dp toggleable row whose state is read from and written to
 *  [ChatDraftSync]. */
@Composable
fun DraftSyncSwitch() {
    val context = LocalContext.current
    // The stored setting is read only when this enters composition, so later changes made
    // elsewhere won't show until it is recomposed from scratch.
    var enabled by remember { mutableStateOf(ChatDraftSync.enabled(context)) }
    // The whole row is the toggleable target, so screen readers get one switch node, and the local
    // state flips before the setting is saved.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = enabled,
                    role = Role.Switch,
                    onValueChange = {
                        enabled = it
                        ChatDraftSync.setEnabled(context, it)
                    },
                ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(stringResource(R.string.draft_sync_switch))
            Text(
                stringResource(R.string.draft_sync_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.labelMedium,
            )
        }
        // With onCheckedChange null the Switch only displays state, so taps reach the row's
        // toggleable and aren't handled twice.
        Switch(checked = enabled, onCheckedChange = null)
    }
}
