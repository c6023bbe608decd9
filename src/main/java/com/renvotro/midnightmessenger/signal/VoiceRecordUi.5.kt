/*
 * Renders a voice-recording level history as vertical bars centred on a Compose canvas, and
 * formats a length in milliseconds as minutes and seconds. Waveform fits as many fixed-width slots
 * as the width allows and keeps only the newest levels.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Draws the most recent [levels] as rounded bars, right-aligned so new samples appear at the end.
 */
@Composable
private fun Waveform(
    levels: List<Float>,
    color: Color,
    modifier: Modifier,
) {
    // Bars are laid out left to right; mirror their positions for right-to-left layouts.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Canvas(modifier) {
        val bar = 3.dp.toPx()
        val gap = 2.dp.toPx()
        val slot = bar + gap
        // At least one slot, so a very narrow canvas still draws the newest level; a 50px width
        // with 5px slots gives 10.
        val perSide = (size.width / slot).toInt().coerceAtLeast(1)
        val visible = levels.takeLast(perSide)
        // With 10 slots and 4 levels, 6 empty slots (30px at 5px each) push the bars to the end.
        val blankPx = (perSide - visible.size) * slot
        visible.forEachIndexed { index, level ->
            var x = blankPx + index * slot
            if (rtl) x = size.width - x - bar
            // Levels 0 to 1 map to 12% to 100% of the height, so 0.5 gives 56%. The height is
            // never less than the bar width, which keeps the rounded ends intact.
            val h = (size.height * (0.12f + level * 0.88f)).coerceAtLeast(bar)
            val y = (size.height - h) / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(bar, h),
                cornerRadius = CornerRadius(bar / 2f),
            )
        }
    }
}

fun voiceDuration(ms: Long): String {
    // Integer division drops leftover milliseconds, so 125900 becomes 125 seconds and then "2:05".
    // Locale.ROOT keeps the digits ASCII.
    val seconds = ms / 1000
    return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
}
