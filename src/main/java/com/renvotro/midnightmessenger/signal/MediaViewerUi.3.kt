package com.renvotro.midnightmessenger.signal

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AddReaction
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.ChatPayload
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── Root ─────────────────────────────────────────────────────
private val ViewerBackground = Color(0xFF0F1620)
private val ViewerSurface = Color(0xFF162030)
private val ViewerText = Color(0xFFE6E8EB)
private val ViewerMuted = Color(0xFFA7B0B8)

// ── Bottom bar: privacy note · quick reactions · actions ───
@Composable
private fun ViewerBottom(
    media: ChatMediaContext,
    entry: ChatEntry,
    pageLabel: String?,
    onCloseViewer: () -> Unit,
    modifier: Modifier,
) {
    val appContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on entry.at, so these flags reset when the viewer moves to another entry. An open
    // picker, menu or dialog does not carry over to the next page.
    var picking by remember(entry.at) { mutableStateOf(false) }
    var moreOpen by remember(entry.at) { mutableStateOf(false) }
    var forwarding by remember(entry.at) { mutableStateOf(false) }
    var confirmSave by remember(entry.at) { mutableStateOf(false) }
    // Not keyed, so a status from the previous page stays until the timed clear below removes it.
    var status by remember { mutableStateOf<String?>(null) }

    // WebP and GIF attachments are handed to the privacy-note rule.
    val isSticker = entry.attachment?.mime == "image/webp" ||
        entry.attachment?.mime == "image/gif"

    // Clears the status line three seconds after it is shown.
    LaunchedEffect(status) {
        // The effect is keyed on status, so a new message cancels the pending delay and gets its
        // own full three seconds.
        if (status != null) {
            delay(3_000)
            status = null
        }
    }

    Column(
        modifier
            .fillMaxWidth()
            .background(ViewerBackground.copy(alpha = 0.86f))
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Privacy note + disappearing marker.
        if (MediaViewerRules.showsPrivacyNote(entry, isSticker)) {
            Surface(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = ViewerSurface,
            ) {
                // From API 33 (Tiramisu) a separate note string is shown.
                androidx.compose.material3.Text(
                    stringResource(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            R.string.media_note_android13
                        else R.string.media_note,
                    ),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = ViewerText,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (MediaViewerRules.disappearing(entry)) {
            // A positive readTimer adds its label after the marker. Zero or less shows the marker
            // alone.
            androidx.compose.material3.Text(
                if (entry.readTimer > 0)
                    "⏱ " + timerLabel(appContext, entry.readTimer)
                else "⏱",
                color = ViewerMuted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (picking) {
            ReactionQuickRow(
                entry,
                reactions = listOf(ChatPayload.BASE_REACTIONS),
                statusPending = false,
                onPicked = { emoji ->
                    picking = false
                    scope.launch {
                        // Only a failed send sets a status. A successful one shows nothing here.
                        if (!ReactionActions.send(appContext, entry, emoji)) {
                            status = appContext.getString(R.string.media_react_failed)
                        }
                    }
                },
            )
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Reply appears only when the media context supplies a handler. The viewer closes
            // after the entry is handed to it.
            media.onReply?.let { onReply ->
                ViewerAction(
                    Icons.AutoMirrored.Filled.Reply,
                    stringResource(R.string.media_action_reply),
                    {
                        onReply(entry)
                        onCloseViewer()
                    },
                )
            }
            ViewerAction(
                Icons.Default.AddReaction,
                stringResource(R.string.media_action_react),
                { picking = !picking },
            )
            // Forward appears only when both the viewer rule and the general forward rule allow
            // it.
            if (
                MediaViewerRules.canForward(entry) &&
                ForwardRules.canForward(entry)) {
                ViewerAction(
                    Icons.AutoMirrored.Filled.Forward,
                    stringResource(R.string.media_action_forward),
                    { forwarding = true },
                )
            }
            if (
                MediaViewerRules.canSave(entry, Build.VERSION.SDK_INT)) {
                ViewerAction(
                    Icons.Default.Download,
                    stringResource(R.string.media_action_save),
                    { confirmSave = true },
                )
            }
            ViewerAction(
                Icons.Default.MoreHoriz,
                stringResource(R.string.media_action_more),
                { moreOpen = true },
            )
        }
        status?.let {
            androidx.compose.material3.Text(
                it,
                Modifier.fillMaxWidth(),
                color = ViewerText,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        pageLabel?.let {
            androidx.compose.material3.Text(
                "${stringResource(R.string.media_hint)}  ·  $it",
                Modifier.fillMaxWidth(),
                color = ViewerMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    if (forwarding)
        ForwardDialog(entry) { forwarding = false }
    // Each menu callback passed on closes the viewer after acting. A handler missing from the
    // media context is passed as null.
    if (moreOpen) ReactionPicker(
        entry,
        onReply = media.onReply?.let { r -> { r(entry); onCloseViewer() } },
        onEdit = media.onEdit?.let { e -> { e(entry); onCloseViewer() } },
        onDismiss = { moreOpen = false },
    )
    if (confirmSave) {
        AppAlertDialog(
            onDismissRequest = { confirmSave = false },
            title = { Text(stringResource(R.string.media_save_title)) },
            text = { Text(stringResource(R.string.media_save_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The result message is set only after the save finishes. The dialog
                        // closes right away because confirmSave is cleared without waiting for the
                        // launch. The save runs in the composable's remembered scope, so it is
                        // cancelled if the bar leaves composition.
                        status = appContext.getString(
                            if (MediaSaver.save(appContext, entry)) R.string.media_saved
                            else R.string.media_save_refused,
                        )
                    }
                    confirmSave = false
                }) { Text(stringResource(R.string.media_save_yes)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmSave = false }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
        )
    }
}
