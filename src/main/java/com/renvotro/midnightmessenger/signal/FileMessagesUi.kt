/*
 * Lets the user pick, review and send a file, and shows received files as tappable cards.
 * rememberFilePicker returns a function that opens the system document picker. The chosen Uri goes
 * through SignalMediaPrep.prepareFile on the IO dispatcher and comes back through onPicked, or as
 * a message through onError, with onBusy set around the work. FileSendDialog and FileBubble both
 * draw the same FileCard, using fileDisplayName and fileTypeAndSize for the labels. FileBubble
 * opens FileViewerDialog once a ChatEntry exists.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.signalpilot.AttachmentRef
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val fileMessagesSendButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_send))
}
private val sendLaterButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.compose_send_later))
}

private val fileMessagesCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

private val sendTitleText: @Composable () -> Unit = {
    Text(stringResource(R.string.fmsg_send_title))
}

/**
 * Document picker that prepares the chosen file off the main thread and hands
 * it to [onPicked]; rejections and read failures go to [onError].
 */
@Composable
fun rememberFilePicker(
    onBusy: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onPicked: (PreparedMedia) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A null Uri means the picker was closed without a choice. The callback returns before
    // touching the busy or error state.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        onBusy(true)
        // Any earlier error is cleared before work starts, so a stale message does not linger
        // during a new attempt.
        onError(null)
        scope.launch {
            try {
                // Both localized messages are resolved with the context before the call and passed
                // in, so prepareFile's rejections can carry user-facing text.
                val media = withContext(Dispatchers.IO) {
                    SignalMediaPrep.prepareFile(
                        context,
                        uri,
                        context.getString(R.string.fmsg_too_big),
                        context.getString(R.string.fmsg_unreadable),
                    )
                }
                // Runs back on the composition's coroutine scope after withContext returns.
                onPicked(media)
            } catch (e: MediaRejected) {
                // A rejection's own message is passed through as is, and it may be null.
                onError(e.message)
            } catch (e: Exception) {
                // Any other failure is mapped to the generic unreadable message.
                onError(context.getString(R.string.fmsg_unreadable))
            }
            // Reached after success and after both handled failures, so the busy flag is cleared
            // in all three cases.
            onBusy(false)
        }
    }
    return remember(launcher) { { launcher.launch(arrayOf("*/*")) } }
}

/**
 * A missing name falls back to the type label, then to the generic file string.
 */
@Composable
fun fileDisplayName(name: String?, mime: String): String =
    name ?: FileViewerRules.typeLabel(mime) ?: stringResource(R.string.file_generic)

@Composable
fun fileTypeAndSize(mime: String, size: Long): String {
    val label = FileViewerRules.typeLabel(mime) ?: stringResource(R.string.file_generic)
    // Joins the label and a short localized size, for example "label · 2.5 MB".
    return "$label · ${Formatter.formatShortFileSize(LocalContext.current, size)}"
}

// --- Rich inbound cards ---------------------------------------------------

@Composable
private fun FileCard(name: String, mime: String, size: Long) {
    // Tinted from the surrounding content color.
    val tint = LocalContentColor.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(40.dp)
                .background(tint.copy(alpha = 0.12f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The type label is cut to four characters to fit the 40dp box. A document emoji is
            // used when the type is unknown.
            Text(
                (FileViewerRules.typeLabel(mime) ?: "📄").take(4),
                fontSize = AppType.labelMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
            Text(fileTypeAndSize(mime, size), color = tint.copy(alpha = 0.75f), fontSize = AppType.labelMedium, maxLines = 1)
        }
    }
}

/**
 * Inbound file card; tapping opens the viewer once a decrypted entry is
 * available, otherwise the card is inert.
 */
@Composable
fun FileBubble(ref: AttachmentRef, entry: ChatEntry?) {
    val openKey = ref.id
    // Keyed by the attachment id, so a bubble reused for another attachment starts with its viewer
    // closed.
    val openViewer = remember(openKey) { mutableStateOf(false) }
    val name = fileDisplayName(ref.name, ref.mime)
    // The click is enabled only when entry is non-null, so taps do nothing until a decrypted entry
    // exists.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(
                enabled = entry != null,
                onClickLabel = stringResource(R.string.fmsg_open),
                role = Role.Button,
            ) { openViewer.value = true }
            .padding(vertical = 6.dp),
    ) {
        FileCard(name, ref.mime, ref.size)
    }
    // Both conditions are required. If entry becomes null while the flag is set, the dialog simply
    // stops being drawn.
    if (openViewer.value && entry != null) {
        // The onOpen and onDismiss callbacks both just close the viewer.
        FileViewerDialog(entry, { openViewer.value = false }, { openViewer.value = false })
    }
}

@Composable
fun FileSendDialog(
    media: PreparedMedia,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onSendLater: (() -> Unit)?,
) {
    // Dismissing the dialog from outside counts as cancel.
    AppAlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { Button(onClick = onSend) { Text(stringResource(R.string.fmsg_send)) } },
        dismissButton = {
            Row(verticalAlignment = Alignment.Top) {
                // The "later" button exists only when a send-later callback is supplied.
                if (onSendLater != null) TextButton(onClick = onSendLater) { Text(stringResource(R.string.fmsg_later)) }
                TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
            }
        },
        title = { Text(stringResource(R.string.fmsg_send_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The size shown is the length of the prepared in-memory bytes.
                FileCard(fileDisplayName(media.name, media.mime), media.mime, media.bytes.size.toLong())
                Text(stringResource(R.string.fmsg_note), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = AppType.labelMedium)
            }
        },
    )
}
