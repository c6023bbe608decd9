package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.delay

/** When a send is held for undo, and what the draft becomes when it is undone. */
object UndoSendRules {
    /** Undo send holds a message only when it is switched on, the chat isn't a note to self and the phone is online. */
    fun applies(enabled: Boolean, noteToSelf: Boolean, online: Boolean): Boolean = enabled && !noteToSelf && online

    /**
     * The draft after an undo: the held text comes back; anything typed during the hold stays
     * after it on a new line.
     */
    fun restoredDraft(held: String, current: String): String =
        if (current.isBlank()) held else held + "\n" + current
}

/** The bar under a composer while a send for [key] is held: its text, the time left and Undo. */
@Composable
fun UndoSendBar(key: String) {
    val held = UndoSend.pending[key] ?: return
    var now by remember(held) { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(held) {
        while (UndoSend.pending[key] === held) {
            now = System.currentTimeMillis()
            delay(100)
        }
    }
    val left = 1f - ((now - held.startedAt).toFloat() / UndoSend.windowMs).coerceIn(0f, 1f)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
            Text(held.text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
            LinearProgressIndicator(progress = { left }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
        }
        TextButton(onClick = { UndoSend.undo(key) }) { Text(stringResource(R.string.undo_send_undo)) }
    }
}

/** Leaving the screen sends a held message at once instead of letting it wait unseen. */
@Composable
fun UndoSendReleaseOnLeave(key: String) {
    DisposableEffect(key) { onDispose { UndoSend.releaseNow(key) } }
}
