/*
 * Builds the scrollable layout for a call screen and computes points along a quadratic Bézier
 * curve. The stage content reads maxHeight from its BoxWithConstraintsScope and uses it both to
 * size the scrolling column and to decide whether the optional footer fits. The caller's header
 * lambda receives the video-call flag. The Bézier helper is pure and shares no state with the
 * layout code.
 */
package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp

// Scrollable call stage content: the header fills at least the full height, and the footer
// is only shown when there is enough vertical room and the text scale is not too large.
@Composable
private fun BoxWithConstraintsScope.callStageBoxContent(
    fixedFooter: (@Composable ColumnScope.() -> Unit)?,
    isVideoCall: Boolean,
    textScale: Float,
    header: @Composable ColumnScope.(Boolean) -> Unit
) {
    // With a minimum height equal to the viewport, SpaceBetween pushes the footer to the bottom
    // when content is short, and a taller header scrolls instead of being clipped.
    val minContentHeight = maxHeight
    // At a 500.dp height, the footer has room only for a video call.
    val hasRoomForFixedFooter = maxHeight >= if (isVideoCall) 470.dp else 520.dp

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .heightIn(min = minContentHeight),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            header(isVideoCall)
        }
        // All three conditions must hold. At textScale 1.6 the footer is dropped even on a tall
        // screen, and nothing takes its place.
        if (fixedFooter != null && hasRoomForFixedFooter && textScale <= 1.5f) {
            Column(
                modifier = Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                content = fixedFooter
            )
        }
    }
}

// Point on the quadratic Bézier curve through start, control and end at the given fraction.
private fun bezierOffset(start: Offset, control: Offset, end: Offset, fraction: Float): Offset {
    // Fraction 0 returns start and 1 returns end. At 0.5 the weights are 0.25, 0.5 and 0.25.
    // Fraction is not clamped, so values outside 0..1 extend the curve past its endpoints.
    val inverse = 1f - fraction
    return Offset(
        x = inverse * inverse * start.x + 2f * inverse * fraction * control.x + fraction * fraction * end.x,
        y = inverse * inverse * start.y + 2f * inverse * fraction * control.y + fraction * fraction * end.y
    )
}
