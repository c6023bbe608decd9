/*
 * Compose UI for read-once messages: a dialog that writes and sends one, a label for a chat
 * entry's read-once state, and a full-screen viewer for its words. The dialog keeps the text, a
 * busy flag and an error in remembered state, sends through a suspend callback, and closes only
 * when that callback returns null. The viewer fades its words out, then calls onClose; the
 * 30-second timer and the Close button both start that fade, while a lifecycle stop calls onClose
 * with no fade.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppAlertDialog
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Composer for a read-once message, headed by an [EnvelopeArt]; the text is
 *  capped at 4000 characters. */
@Composable
fun ReadOnceComposerDialog(
    initialText: String,
    onClose: () -> Unit,
    onSend: suspend (String) -> String?, // null = sent; string = error shown
) {
    // This scope is cancelled when the dialog leaves composition, so a send still running then
    // never reaches the busy reset or onClose.
    val scope = rememberCoroutineScope()
    // The prefilled text gets the same cap as typing: a 5000-character draft opens as its first
    // 4000 characters.
    var text by remember { mutableStateOf(initialText.take(4000)) }
    // While true, this blocks dismissing, editing and both buttons, so one tap can start only one
    // send.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Outside taps and back presses are ignored during a send, so the dialog cannot close under a
    // pending call.
    AppAlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(stringResource(R.string.chat_once_write)) },
        text = {
            Column(
                // Capped and scrollable so the envelope, note and error can
                // never starve the text field.
                modifier = Modifier
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // At 120 dp wide with ratio 1.55, the art is about 77 dp tall.
                Box(
                    Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { EnvelopeArt(0f, 0f, 11L, Modifier.width(120.dp).aspectRatio(1.55f)) }
                Text(stringResource(R.string.chat_once_write), fontSize = AppType.bodyMedium)
                // Typed or pasted text is cut on each change: pasting 4500 characters keeps the
                // first 4000.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it.take(4000) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 110.dp),
                    enabled = !busy,
                    label = { Text(stringResource(R.string.chat_once_write)) },
                )
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                Text(
                    stringResource(R.string.chat_once_note),
                    fontSize = AppType.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Shown only after onSend returned a message; each new tap on send clears it
                // first.
                error?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = AppType.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !busy && text.isNotBlank(),
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // The button is enabled only for non-blank text, so the trimmed text is
                        // never empty: "  hi \n" is sent as "hi", while the field keeps its
                        // untrimmed text.
                        val err = onSend(text.trim())
                        // Reset before branching, so on an error the field and buttons are usable
                        // again for a retry.
                        busy = false
                        if (err == null) onClose() else error = err
                    }
                },
            ) {
                // The label stays on the sending string until onSend returns.
                Text(
                    stringResource(
                        if (busy) R.string.chat_once_sending else R.string.chat_once_send,
                    ),
                )
            }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.heightIn(min = 48.dp),
                onClick = onClose,
                enabled = !busy,
            ) { Text("Cancel") }
        },
    )
}

/**
 * This function is composable only because it reads string resources; each once code from 1 to 4
 * maps to one label, and any other code yields an empty string.
 */
@Composable
fun readOnceLabel(entry: ChatEntry): String = when (entry.once) {
    1 -> stringResource(R.string.chat_once_unopened)
    2 -> stringResource(R.string.chat_preview_opened)
    3 -> stringResource(R.string.chat_once_expired)
    4 -> stringResource(R.string.chat_once_sent)
    else -> ""
}

/** Full-screen viewer: the words burn away after 30 s or on the close button,
 *  and the viewer closes at once when the screen is stopped. */
@Composable
fun ReadOnceWords(words: String, onClose: () -> Unit) {
    // With reduced motion on, the fade takes 150 ms instead of 450 ms, and the shrink below keeps
    // its target at 1, so nothing moves.
    val reduced = rememberReducedMotion()
    var burning by remember { mutableStateOf(false) }
    // The listener runs when the fade settles; checking burning means only a finished fade to 0
    // calls onClose.
    val wipeAlpha by animateFloatAsState(
        targetValue = if (burning) 0f else 1f,
        animationSpec = tween(if (reduced) 150 else 450),
        finishedListener = { if (burning) onClose() },
    )
    // Shrinks and lifts while burning, unless reduced motion is on.
    val wipeScale by animateFloatAsState(
        targetValue = if (burning && !reduced) 0.92f else 1f,
        animationSpec = tween(450),
    )
    // Runs once while the viewer is shown and is cancelled if it leaves earlier; after 30000 ms it
    // starts the same fade as Close.
    LaunchedEffect(Unit) {
        delay(30_000)
        burning = true
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // On ON_STOP the viewer closes at once with no fade; removing the observer on dispose stops it
    // from calling onClose after the viewer is gone.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) onClose()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // The black backdrop sits outside the faded layer, so only the words fade while the screen
    // stays dark.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    alpha = wipeAlpha
                    scaleX = wipeScale
                    scaleY = wipeScale
                    // The lift follows the scale: at 0.92 it is (1 - 0.92) × -400 = -32 px,
                    // upward; at scale 1 it is 0.
                    translationY = (1f - wipeScale) * -400f
                }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 96.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                words,
                color = Color.White,
                fontSize = 22.sp,
                lineHeight = 30.sp,
            )
        }
        // The header is outside the graphics layer, so it stays fully visible while the words
        // burn.
        Row(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.chat_once_viewer),
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 13.sp,
            )
            // Close only starts the burn; onClose comes from the fade's finished listener, and
            // more taps change nothing once burning is set.
            TextButton(
                modifier = Modifier.heightIn(min = 48.dp),
                onClick = { burning = true },
            ) { Text("Close", color = Color.White) }
        }
    }
}
