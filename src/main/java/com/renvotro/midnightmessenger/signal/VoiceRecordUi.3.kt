/*
 * Draws the voice-note bar as one of two layouts chosen by the gesture phase. Once recording is
 * STOPPED it shows play/pause, a scrub bar, a duration, a speed chip, and a row with discard,
 * re-record and an optional later button. In every other phase it shows a single recording row
 * with a dot, a time label, a live waveform and phase-specific controls. All state comes in
 * through parameters and every action goes back out through callbacks, so the caller owns
 * playback, seeking and the recording itself.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi

/** Voice note bar: playback controls once the recording is stopped, otherwise the live
 *  recording row with dot, time, waveform and the controls for the current phase. */
@Composable
private fun VoiceBar(
    phase: VoiceRecordGesture.Phase,
    elapsedMs: Long,
    levels: List<Float>,
    playing: Boolean,
    slideX: Float,
    reduced: Boolean,
    width: Dp,
    previewPosition: Long,
    previewSpeed: Float,
    onDelete: () -> Unit,
    onStop: () -> Unit,
    onPlay: () -> Unit,
    onSeek: (Long) -> Unit,
    onSpeed: () -> Unit,
    onRerecord: () -> Unit,
    onLater: (() -> Unit)?,
) {
    // Colours are read once here and shared by both layouts, so both draw from the same theme.
    val colors = CherAmi.colors
    // The stopped layout ends in an early return. As a result, the recording row below is only
    // composed for the HOLDING and LOCKED phases.
    if (phase == VoiceRecordGesture.Phase.STOPPED) {
        // Two 48dp rows stacked inside 2dp vertical padding give this playback card a height of
        // about 100dp.
        Column(
            modifier = Modifier
                .width(width)
                .clip(RoundedCornerShape(24.dp))
                .background(colors.raised)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Wiedergabe/Position/Speed.
                IconButton(onPlay) {
                    // The icon and its spoken label both flip on playing, so screen readers always
                    // announce the action a tap will perform.
                    Icon(
                        imageVector = if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                        contentDescription = stringResource(
                            if (playing) R.string.voice_pause else R.string.voice_play,
                        ),
                        tint = colors.primary,
                    )
                }
                // totalMs is the elapsed recording time, so the scrub bar spans exactly the
                // recorded length. Weight 1f lets it take all row width left over after the
                // button, text and chip.
                VoiceScrubBars(
                    levels = levels,
                    previewPosition = previewPosition,
                    totalMs = elapsedMs,
                    playedColor = colors.primary,
                    remainingColor = colors.muted.copy(alpha = 0.45f),
                    modifier = Modifier.weight(1f).height(36.dp),
                    onSeek = onSeek,
                )
                // The label switches to the playback position once playback has started or moved.
                // At 12_000 ms while paused it shows that position. At position 0 and not playing
                // it shows elapsedMs, the full length.
                Text(
                    text = voiceDuration(if (previewPosition > 0L || playing) previewPosition else elapsedMs),
                    color = colors.text,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
                // The chip only displays previewSpeed and reports taps through onSpeed; the caller
                // chooses the next speed.
                VoiceSpeedChip(previewSpeed, colors.surface, colors.text, onSpeed)
            }
            // Second row: destructive and redo actions are kept apart from the playback controls
            // above.
            Row(
                modifier = Modifier.height(48.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Verwerfen + Neu aufnehmen.
                IconButton(onDelete) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = stringResource(R.string.voice_discard),
                        tint = colors.error,
                    )
                }
                // The button height is pinned to 48dp to match the IconButtons in the same row.
                TextButton(onRerecord, modifier = Modifier.height(48.dp)) {
                    // contentDescription is null because the text label next to the icon already
                    // names the action.
                    Icon(
                        imageVector = Icons.Filled.Mic,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = colors.primary,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(stringResource(R.string.voice_rerecord), color = colors.primary, maxLines = 1)
                }
                // The weighted spacer pushes the optional later button to the far right edge.
                Spacer(Modifier.weight(1f))
                // When no later callback is given, the button is left out entirely rather than
                // disabled.
                if (onLater != null) {
                    IconButton(onLater) {
                        Icon(
                            imageVector = Icons.Filled.Schedule,
                            contentDescription = stringResource(R.string.chat_voice_later_description),
                            tint = colors.primary,
                        )
                    }
                }
            }
        }
        // Without this return the recording row would also be composed under the playback card.
        return
    }
    // remainingMs receives the elapsed time and 300_000 ms. Its nullable result decides whether
    // the label below shows a remaining-time text or the plain elapsed time.
    val remaining = VoiceRecordGesture.remainingMs(elapsedMs, 300_000L)
    // This is computed here because stringResource is composable and cannot be called inside the
    // non-composable semantics block. Screen readers therefore always hear the elapsed time, even
    // when the visible text shows the remaining time.
    val elapsedLabel = stringResource(R.string.voice_recording, voiceDuration(elapsedMs))
    Row(
        modifier = Modifier
            .width(width)
            .height(52.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(colors.raised)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trash — discards the in-progress note (hidden while held).
        if (phase != VoiceRecordGesture.Phase.HOLDING) {
            // This uses the same onDelete as the stopped layout, so one callback discards the note
            // in every phase.
            IconButton(onClick = onDelete) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = stringResource(R.string.voice_discard),
                    tint = colors.error,
                )
            }
        }
        RecordingDot(reduced)
        // A non-null remaining value switches both the wording and the colour to the error tint.
        Text(
            text = if (remaining != null) stringResource(R.string.voice_left, voiceDuration(remaining)) else voiceDuration(elapsedMs),
            modifier = Modifier.semantics { contentDescription = elapsedLabel },
            color = if (remaining != null) colors.error else colors.text,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
        // The 52dp row minus 14dp of padding above and below leaves the waveform 24dp tall. Weight
        // 1f gives it the free width.
        Waveform(
            levels = levels,
            color = colors.primary,
            modifier = Modifier.weight(1f).fillMaxHeight().padding(vertical = 14.dp),
        )
        // STOPPED never reaches this point, but it is still listed so the when over the enum stays
        // exhaustive.
        when (phase) {
            // Slide hint; it follows the drag at half speed and fades with the cancel progress.
            VoiceRecordGesture.Phase.HOLDING -> Column(
                modifier = Modifier
                    .offset(x = (-slideX * 0.5f).dp)
                    .alpha(1f - VoiceRecordGesture.cancelProgress(slideX)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // The offset is negative half of slideX, so a slideX of 40 shifts the hint 20dp
                // left.
                Text("‹ " + stringResource(R.string.voice_slide_cancel), color = colors.muted, maxLines = 1, style = MaterialTheme.typography.labelLarge)
                Text(stringResource(R.string.voice_lift_send), color = colors.muted, fontSize = AppType.labelMedium, maxLines = 1)
            }
            // Locked: stop button ends the recording.
            VoiceRecordGesture.Phase.LOCKED -> {
                // Stop appears only in LOCKED, when the finger no longer controls the recording.
                IconButton(onClick = onStop) {
                    Icon(
                        imageVector = Icons.Filled.Stop,
                        contentDescription = stringResource(R.string.voice_stop),
                        tint = colors.error,
                    )
                }
            }
            // This branch is unreachable because of the early return above.
            VoiceRecordGesture.Phase.STOPPED -> Unit
        }
        // Hidden while held and when no callback was given.
        if (phase != VoiceRecordGesture.Phase.HOLDING && onLater != null) {
            // This button calls the same onLater as the one in the stopped layout.
            IconButton(onClick = onLater) {
                Icon(
                    imageVector = Icons.Filled.Schedule,
                    contentDescription = stringResource(R.string.chat_voice_later_description),
                    tint = colors.primary,
                )
            }
        }
        // Under spacedBy, this zero-width child adds one more 4dp gap before the end padding.
        Spacer(Modifier.width(0.dp))
    }
}
