/*
 * Renders controls for local audio playback: a time label, an optional seek slider and a row of
 * play, skip and restart buttons. The caller owns playback and passes position, duration and
 * readiness in, and every user action goes back out through onToggle, onSeek or onRestart. While
 * the slider is held, a local drag value stands in for the reported position, so the label follows
 * the thumb until release sends one seek.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.media.MediaReviewPolicy
import com.renvotro.midnightmessenger.media.VoiceNoteRules

@Composable internal fun LocalPlaybackControls(ready: Boolean, playing: Boolean, position: Long, duration: Long, onToggle: () -> Unit, onSeek: (Long) -> Unit, onRestart: () -> Unit) {
    var showElapsed by remember { mutableStateOf(false) }
    // Holds the slider value during a drag and is null otherwise; while it is non-null the skip
    // buttons stay disabled.
    var dragging by remember { mutableStateOf<Float?>(null) }
    val seekable = ready && MediaReviewPolicy.seekable(duration)
    val current = MediaReviewPolicy.position(position, duration)
    val shown = dragging?.toLong() ?: current
    // Drops a drag left over when readiness or duration changes, such as when a new clip loads
    // mid-drag.
    LaunchedEffect(ready, duration) { dragging = null }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The description names the view that a tap switches to, and the button is disabled when
        // the duration is not positive.
        TextButton({ showElapsed = !showElapsed }, Modifier.semantics{contentDescription=if(showElapsed)"Show elapsed time" else "Show time remaining"}, duration > 0) {
            Text(if (duration > 0) if (showElapsed) "${VoiceNoteRules.clock(MediaReviewPolicy.remaining(shown, duration))} remaining" else "${VoiceNoteRules.clock(shown)} / ${VoiceNoteRules.clock(duration)}" else "Duration unavailable", style = MaterialTheme.typography.labelLarge)
        }
        // Seeking happens only on release, when the dragged float is truncated to Long and passed
        // through MediaReviewPolicy.position before the single onSeek call. Clearing dragging
        // afterwards lets the slider follow the reported position again.
        if (seekable) Slider(value = dragging ?: current.toFloat(), onValueChange = { dragging = it }, valueRange = 0f..duration.toFloat(), onValueChangeFinished = { dragging?.let { onSeek(MediaReviewPolicy.position(it.toLong(), duration)) }; dragging = null }, modifier = Modifier.semantics { contentDescription = "Playback position" })
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Shows "Replay" when paused on a seekable clip whose position has reached or passed
            // the duration.
            OutlinedButton(onToggle, enabled = ready) { Text(if (playing) "Pause" else if (seekable && current >= duration) "Replay" else "Play") }
            // Skip targets come from the shown position, and a null target disables its button.
            val backward = MediaReviewPolicy.skip(shown, duration, false)
            IconButton({ backward?.let(onSeek) }, enabled = seekable && dragging == null && backward != null, content = ComposableSingletonsLocalPlaybackControlsKt.replayIcon)
            val forward = MediaReviewPolicy.skip(shown, duration, true)
            IconButton({ forward?.let(onSeek) }, enabled = seekable && dragging == null && forward != null, content = ComposableSingletonsLocalPlaybackControlsKt.forwardIcon)
            // Clears any drag first so the label does not keep showing the old thumb position
            // after the restart.
            TextButton({ dragging = null; onRestart() }, enabled = seekable) { Text("Start") }
        }
    }
}
