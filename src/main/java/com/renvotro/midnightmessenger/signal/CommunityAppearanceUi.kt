package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.CherAmi

/**
 * Identity chip for a community: a tappable pill with the alias seal and the
 * current alias. Tapping it opens the How-you-appear dialog. Nothing is shown
 * while there is no alias.
 */
@Composable
fun CommunityIdentityChip(groupId: String, communityName: String, revision: Int) {
    val context = LocalContext.current
    var show by remember { mutableStateOf(false) }
    // Wrapped in remember so a recomposition doesn't create a fresh lambda.
    val openDialog = remember { { show = true } }

    // Whether this community shows the username; recomputed when the revision changes.
    val showUsername = remember(groupId, revision) { SignalMessaging.showsUsernameIn(groupId) }
    // Keyed on show as well, so the alias is read again each time the dialog opens or closes.
    val alias = remember(revision, groupId, show) { SignalMessaging.myAlias(groupId) }.orEmpty()
    // Remembered with no keys, so it is read once for as long as this chip stays in composition.
    // When it is null, no seal is drawn.
    val myAccountId = remember { SignalMessaging.myAccountId() }

    // A one-time dismissible note about the alias. The text button dismisses it and
    // opens the How-you-appear dialog; the close button just dismisses the note.
    var aliasNoteVisible by remember(groupId) { mutableStateOf(AliasNoteStore.shows(context, groupId, showUsername)) }
    // This also returns before the dialog block, so with an empty alias the dialog is not shown
    // even when show is true. The remember calls above still run first on every pass.
    if (alias.isEmpty()) return
    val c = CherAmi.colors

    if (aliasNoteVisible) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            color = c.raised,
            border = BorderStroke(1.dp, c.hairline),
        ) {
            Row(
                modifier = Modifier.padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes the remaining width, keeping both buttons at the row's end.
                Text(
                    text = stringResource(R.string.ux_alias_note, alias),
                    color = c.text,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                )
                // Dismisses the note and opens the How-you-appear dialog.
                val onSeenAndOpen = remember(context, groupId) {
                    {
                        // The seen flag is stored before the note is hidden, so the note is not
                        // shown again for this group when the composable is recreated.
                        AliasNoteStore.markSeen(context, groupId)
                        aliasNoteVisible = false; show = true
                    }
                }
                TextButton(onClick = onSeenAndOpen, modifier = Modifier.heightIn(min = 48.dp)) {
                    Text(stringResource(R.string.ux_alias_note_tell_me))
                }
                val onSeen = remember(context, groupId) {
                    { AliasNoteStore.markSeen(context, groupId); aliasNoteVisible = false }
                }
                IconButton(onClick = onSeen) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.action_close), tint = c.muted, modifier = Modifier.size(18.dp))
                }
            }
        }
    }

    // The chip is one tappable pill (a ≥48dp target) that opens the details dialog.
    val chipDescription = stringResource(R.string.ux_appear_chip_a11y, alias)
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // clearAndSetSemantics drops the semantics that clickable adds, so this block must set its
        // own onClick or screen-reader activation would do nothing. Returning true reports the
        // action as handled.
        val chipSemantics: SemanticsPropertyReceiver.() -> Unit = remember(chipDescription) {
            {
                contentDescription = chipDescription
                role = Role.Button
                onClick { show = true; true }
            }
        }
        // Order matters. heightIn comes before border, so the outline spans the full 48dp height.
        // padding comes after clickable, so the padded edges are tappable too.
        // clearAndSetSemantics comes after clickable to replace its semantics.
        val chipModifier = Modifier
            .heightIn(min = 48.dp)
            .border(BorderStroke(1.5.dp, c.brass), RoundedCornerShape(24.dp))
            .clickable(role = Role.Button, onClick = openDialog)
            .clearAndSetSemantics(chipSemantics)
            .padding(start = 6.dp, end = 10.dp)
        Row(
            modifier = chipModifier,
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The sealed glyph, bound to this community — decorative, the chip's
            // description carries the meaning for screen readers.
            if (myAccountId != null) {
                // Keyed on alias, group and account, so the seal is recomputed whenever any of them changes.
                val seal = remember(alias, groupId, myAccountId) { SignalMessaging.aliasSeal(groupId, myAccountId).toInt() }
                AliasSeal(seal = seal, size = 28.dp)
            }
            // fill = false lets the label shrink and ellipsize on long aliases without stretching
            // the pill across the whole row.
            Text(
                text = stringResource(R.string.ux_appear_chip, alias),
                color = c.brass,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            // Decorative only. The chip's cleared semantics hide it from screen readers anyway.
            Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = c.brass)
        }
    }

    if (show) {
        // Remembered so the dialog receives the same lambda across recompositions.
        val onClose = remember { { show = false } }
        HowYouAppearDialog(
            groupId = groupId,
            communityName = communityName,
            onClose = onClose,
        )
    }
}

/** Dialog showing how you appear in this community, with its username section. */
@Composable
fun HowYouAppearDialog(
    groupId: String,
    communityName: String,
    onClose: () -> Unit,
) {
    // Dismissing outside the dialog and pressing OK both close it through the same onClose.
    AppAlertDialog(
      onDismissRequest = onClose,
      confirmButton = {
        TextButton(onClick = onClose, modifier = Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.action_ok)) }
      },
      text = {
        Column(
          modifier = Modifier.verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(6.dp),
          horizontalAlignment = Alignment.Start,
        ) {
            // The username-in-this-community section.
            CommunityUsernameSection(groupId, communityName)
        }
      },
    )
}
