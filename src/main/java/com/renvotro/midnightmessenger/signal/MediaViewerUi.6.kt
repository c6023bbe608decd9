package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import kotlinx.coroutines.launch

private val ViewerBackground = Color(0xFF0F1620)

private val ViewerText = Color(0xFFE6E8EB)

@Composable
private fun ViewerVideoPage(
    entry: ChatEntry,
    active: Boolean,
    muted: Boolean,
    chrome: Boolean,
    onToggleMute: () -> Unit,
    onTap: () -> Unit,
) {
    // An entry without an attachment renders nothing for this page.
    val attachment = entry.attachment ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val thumb = rememberDecodedBitmap(attachment.thumbnailJpeg, 0)
    // State is keyed on attachment.id, so a page rebound to another attachment starts with no
    // plaintext and no error.
    var bytes by remember(attachment.id) { mutableStateOf<ByteArray?>(null) }
    var decrypting by remember(attachment.id) { mutableStateOf(false) }
    var notOnPhone by remember(attachment.id) { mutableStateOf(false) }

    // Zero the buffer before dropping it, so the decrypted bytes are not left in the array when
    // the page leaves composition or the attachment changes.
    DisposableEffect(attachment.id) {
        onDispose {
            bytes?.fill(0)
            bytes = null
        }
    }
    // Leaving the page wipes the decrypted plaintext immediately.
    LaunchedEffect(active) {
        if (!active) {
            bytes?.fill(0)
            bytes = null
        }
    }

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .pointerInput(attachment.id) { detectTapGestures(onTap = { onTap() }) },
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local because a delegated property cannot be smart-cast to non-null.
        val playable = bytes
        if (playable != null) {
            ViewerVideo(playable, muted, chrome, onToggleMute)
        } else {
            if (thumb != null) {
                Image(
                    bitmap = thumb.asImageBitmap(),
                    contentDescription = stringResource(R.string.chat_preview_video),
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            val playDescription = stringResource(R.string.chat_media_play_video)
            Surface(
                shape = CircleShape,
                color = ViewerBackground.copy(alpha = 0.7f),
                modifier =
                    Modifier
                        .size(72.dp)
                        .semantics { contentDescription = playDescription }
                        .clickable(enabled = !decrypting, role = Role.Button) {
                            // The same check as the enabled flag, applied when the click handler
                            // itself runs.
                            if (decrypting) return@clickable
                            scope.launch {
                                decrypting = true
                                try {
                                    val plain = loadAttachmentBytes(context, attachment)
                                    // A null result and an exception both show the same
                                    // not-on-phone message instead of playing.
                                    if (plain != null) {
                                        bytes = plain
                                    } else {
                                        notOnPhone = true
                                    }
                                } catch (_: Exception) {
                                    notOnPhone = true
                                }
                                // Cleared after both success and failure, which enables the button
                                // again for a retry.
                                decrypting = false
                            }
                        },
            ) {
                // No description here, because the surrounding Surface already carries the play
                // label.
                Icon(Icons.Default.PlayArrow, null, modifier = Modifier.fillMaxSize().padding(16.dp))
            }
            // The 120dp top padding places this text below the 72dp button, which shares the same
            // center.
            if (decrypting) {
                Text(
                    text = stringResource(R.string.chat_media_decrypting_video),
                    color = ViewerText,
                    modifier = Modifier.align(Alignment.Center).padding(top = 120.dp),
                )
            }
            // Uses the same position as the decrypting text.
            if (notOnPhone) {
                Text(
                    text = stringResource(R.string.chat_media_not_on_phone),
                    color = ViewerText,
                    modifier = Modifier.align(Alignment.Center).padding(top = 120.dp),
                )
            }
        }
    }
}
