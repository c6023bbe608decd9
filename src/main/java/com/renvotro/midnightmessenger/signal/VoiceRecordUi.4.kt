/*
 * Draws two private pieces of the voice-recording UI: a bar that reports a discarded voice clip
 * and offers undo, and a small red dot that pulses while recording. Both take their colours from
 * the shared CherAmi theme, and neither holds state beyond the dot's animation.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.ui.CherAmi

/**
 * The caller sets the bar's width, and the bar's only action is to pass the undo tap to onUndo.
 */
@Composable
private fun VoiceUndoBar(
    width: Dp,
    onUndo: () -> Unit,
) {
    val c = CherAmi.colors
    Row(
        modifier = Modifier
            .width(width)
            .height(52.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(c.raised)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With weight(1f) the message takes only the space the button leaves, so the button stays
        // visible. With maxLines = 2, long text wraps instead of crowding the button.
        Text(
            stringResource(R.string.voice_discarded),
            color = c.text,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
        // The 48dp button fits inside the 52dp bar, so the bar's height is set by the bar itself
        // and not by the button.
        TextButton(onClick = onUndo, modifier = Modifier.height(48.dp)) {
            Text(
                stringResource(R.string.voice_undo),
                color = c.primary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun RecordingDot(reduced: Boolean) {
    val c = CherAmi.colors
    // With reduced motion the dot stays fully opaque and no transition is created.
    val alpha = if (reduced) {
        1f
    } else {
        // Alpha moves linearly from 0.35 to 1 over 650 ms and then back again because of
        // RepeatMode.Reverse, so one full pulse lasts 1300 ms.
        rememberInfiniteTransition(label = "voice-dot").let { t ->
            t.animateFloat(
                initialValue = 0.35f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(650, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "voice-dot-a",
            )
        }.value
    }
    // Padding comes before size, so the dot takes 6 + 10 + 6 = 22dp of width. Because alpha comes
    // before the background, the red fill fades with it.
    Box(
        Modifier
            .padding(horizontal = 6.dp)
            .size(10.dp)
            .alpha(alpha)
            .clip(CircleShape)
            .background(c.error),
    )
}
