package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CallQuality

/**
 * The call screen's link-quality glyph.
 *
 *  - Three bars fill left to right; unfilled bars use the faint `off`
 *    color, and a dot sits to the right (top-aligned) for WEAK.
 *  - RECONNECTING is drawn as three filled dots instead of bars.
 */

val QUALITY_TEAL = Color(0xFF6FB8AF)

val QUALITY_AMBER = Color(0xFFE0A33A)

/**
 * Quality bars for a sheet surface: on a light surface the colors are
 * swapped for darker variants, otherwise the defaults are used.
 */
@Composable
fun CallQualityBarsOnSheet(level: CallQuality.Level) {
    // A surface with luminance above 0.5 counts as light and gets the darker colors.
    if (MaterialTheme.colorScheme.surface.luminance() > 0.5f) {
        CallQualityBars(
            level,
            on = Color(0xFF2F6A65),
            dot = Color(0xFFA8740F),
            off = Color(0xFF6B6F75).copy(alpha = 0.35f),
        )
    } else {
        CallQualityBars(level)
    }
}

/** Bars for STEADY / UNSTEADY / WEAK / CHECKING, dots for RECONNECTING. */
@Composable
fun CallQualityBars(
    level: CallQuality.Level,
    modifier: Modifier = Modifier,
    scale: Float = 1f,
    on: Color = QUALITY_TEAL,
    dot: Color = QUALITY_AMBER,
    off: Color = CALL_MUTED.copy(alpha = 0.35f),
) {
    // Spacing scales with the glyph and is reused as the dot's inset and the reconnecting dots'
    // lift.
    val gap = 2.dp * scale
    Row(
        modifier = modifier.clearAndSetSemantics {},
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Dots use the `off` color at full opacity, and the bottom padding lifts them off the
        // baseline the bars share.
        if (level == CallQuality.Level.RECONNECTING) {
            repeat(3) {
                Box(
                    Modifier
                        .padding(bottom = gap)
                        .size(4.dp * scale)
                        .background(off.copy(alpha = 1f), CircleShape),
                )
            }
        } else {
            // Bar i is filled when i < level.bars. With bars = 2 the 6dp and 9dp bars use `on` and
            // the 12dp bar uses `off`; at scale 2 the heights are 12, 18 and 24dp.
            listOf(6.dp, 9.dp, 12.dp).forEachIndexed { i, glyphHeight ->
                Box(
                    Modifier
                        .width(3.dp * scale)
                        .height(glyphHeight * scale)
                        .background(
                            if (i < level.bars) on else off,
                            RoundedCornerShape(1.dp),
                        ),
                )
            }
            // The start padding adds to the row spacing, so the dot sits two gaps past the last
            // bar.
            if (level == CallQuality.Level.WEAK) {
                Box(
                    Modifier
                        .padding(start = gap)
                        .size(5.dp * scale)
                        .align(Alignment.Top)
                        .background(dot, CircleShape),
                )
            }
        }
    }
}

/** Null while CHECKING. */
@Composable
fun qualityA11y(level: CallQuality.Level): String? = when (level) {
    CallQuality.Level.STEADY -> stringResource(R.string.call_quality_a11y_steady)
    CallQuality.Level.UNSTEADY -> stringResource(R.string.call_quality_a11y_unsteady)
    CallQuality.Level.WEAK -> stringResource(R.string.call_quality_a11y_weak)
    // Reuses the call status string, so it reads the same as the status line.
    CallQuality.Level.RECONNECTING -> stringResource(R.string.call_status_reconnecting)
    // CHECKING gives no spoken text.
    CallQuality.Level.CHECKING -> null
}

@Composable
fun qualityValue(level: CallQuality.Level): String = when (level) {
    CallQuality.Level.STEADY -> stringResource(R.string.call_quality_value_steady)
    CallQuality.Level.UNSTEADY -> stringResource(R.string.call_quality_value_unsteady)
    CallQuality.Level.WEAK -> stringResource(R.string.call_quality_value_weak)
    CallQuality.Level.RECONNECTING -> stringResource(R.string.call_status_reconnecting)
    CallQuality.Level.CHECKING -> stringResource(R.string.call_quality_value_checking)
}

/** Names the weak side of the call; null when no line is given. */
@Composable
fun weakLineText(line: CallQuality.WeakLine?): String? = when (line) {
    null -> null
    CallQuality.WeakLine.YOURS -> stringResource(R.string.call_quality_your_weak)
    CallQuality.WeakLine.THEIRS -> stringResource(R.string.call_quality_their_weak)
    CallQuality.WeakLine.BOTH -> stringResource(R.string.call_quality_both_weak)
    // Unknown side: fall back to the generic weak-connection text.
    CallQuality.WeakLine.UNKNOWN -> stringResource(R.string.call_quality_a11y_weak)
}

/**
 * Announces through the View when the call becomes weak, and when it is
 * steady again after having been weak. Silent on the first verdict.
 */
@Composable
fun AnnounceQuality(level: CallQuality.Level) {
    val view = LocalView.current
    val weak = stringResource(R.string.call_quality_a11y_weak)
    val steady = stringResource(R.string.call_quality_back_steady)
    // Held across level changes so each run sees the previous verdict; it starts null, so the
    // first verdict is recorded without being announced.
    val last = remember { mutableStateOf<CallQuality.Level?>(null) }
    LaunchedEffect(level) {
        val prev = last.value
        last.value = level
        if (prev == null) return@LaunchedEffect
        when {
            // Entering WEAK is announced whatever the previous level was, as long as it was not
            // WEAK already.
            level == CallQuality.Level.WEAK && prev != CallQuality.Level.WEAK ->
                @Suppress("DEPRECATION") view.announceForAccessibility(weak)
            // Recovery is announced only on a direct WEAK to STEADY step; WEAK, then UNSTEADY,
            // then STEADY stays silent.
            prev == CallQuality.Level.WEAK && level == CallQuality.Level.STEADY ->
                @Suppress("DEPRECATION") view.announceForAccessibility(steady)
        }
    }
}
