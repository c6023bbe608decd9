/*
 * Draws an animated wax seal, 64 dp square, for one short opening moment. On first composition it
 * computes once, through SealOpen, whether to play, using the motion setting, the time since
 * process start and SealOpen.claim(). If it plays, a frame-clock loop advances elapsedMs until it
 * reaches 400 ms. Each recomposition asks SealOpen.frame for a scale and alpha, which the graphics
 * layer applies to a drawing that never changes.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A wax seal drawn into a fixed-size [Canvas], scaled and faded per frame through a graphics layer.
 * Only composed for sessions where [SealOpen.plays] says it should play; it stops drawing after
 * 400 ms of frames, or at once when [skipped] is set.
 */
@Composable
fun SealFirstOpen(skipped: Boolean, modifier: Modifier = Modifier) {
    val motion = rememberLittleMoments()
    // The decision sits inside remember, so claim() and plays() run once while this composable
    // stays composed, and the early return below stays the same on every recomposition.
    val shouldPlay = remember {
        val claim = SealOpen.claim()
        // Both values use the elapsed-realtime clock, so their difference is milliseconds since
        // process start; a process started at 10,000 ms and read at 10,850 ms gives 850.
        val sinceProcessStart = SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()
        SealOpen.plays(motion, sinceProcessStart, claim)
    }
    if (!shouldPlay) return

    var elapsedMs by remember { mutableLongStateOf(0L) }
    var finished by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The first frame's time is the baseline, so elapsedMs counts from the first drawn frame
        // rather than from composition.
        val start = withFrameMillis { it }
        // Each pass suspends until the next frame, and each write to elapsedMs triggers
        // recomposition; at 16 ms frames this is about 25 passes, and the last value may pass 400,
        // such as 408.
        while (elapsedMs < 400L) {
            elapsedMs = withFrameMillis { it } - start
        }
        finished = true
    }

    // When skipped is true the Canvas is dropped, but the effect above is already running and
    // keeps advancing elapsedMs until it finishes.
    if (finished || skipped) return

    val frame = SealOpen.frame(elapsedMs, motion)
    val sealLabel = stringResource(R.string.seal_open_label)
    val waxColor = CherAmi.colors.wax
    val brassColor = CherAmi.colors.brass
    // Alpha is forced to 1 so the colours blended toward shadow stay opaque.
    val shadowColor = CherAmi.colors.shadow.copy(alpha = 1f)

    Canvas(
        modifier = modifier
            .size(64.dp)
            .graphicsLayer {
                scaleX = frame.scale
                scaleY = frame.scale
                alpha = frame.alpha
            }
            .semantics { contentDescription = sealLabel },
    ) {
        // Every size below is a fraction of the shorter side, so the drawing fits inside the
        // square.
        val side = size.minDimension
        val centerX = size.width / 2f
        val centerY = size.height / 2f

        // A faint wobbled outline gives the seal texture.
        val edge = Path()
        val points = 48
        // The range 0..48 runs 49 times, so the last point returns to the start angle. The sine
        // term adds 12 bumps, and the radius varies from 0.44 to 0.48 of side.
        for (index in 0..points) {
            val angle = 2.0 * PI * index / points.toDouble()
            val wobble = 0.46f + 0.02f * sin(angle * 12).toFloat()
            val radius = side * wobble
            val x = centerX + radius * cos(angle).toFloat()
            val y = centerY + radius * sin(angle).toFloat()
            if (index == 0) edge.moveTo(x, y) else edge.lineTo(x, y)
        }
        edge.close()
        drawPath(
            path = edge,
            brush = Brush.radialGradient(
                colors = listOf(lerp(waxColor, brassColor, 0.12f), lerp(waxColor, shadowColor, 0.28f)),
                center = Offset(centerX - side * 0.08f, centerY - side * 0.10f),
                radius = side * 0.60f,
            ),
        )

        drawCircle(
            color = lerp(waxColor, shadowColor, 0.28f),
            radius = side * 0.31f,
            center = Offset(centerX, centerY),
            style = Stroke(width = side * 0.03f),
        )
        drawCircle(
            color = brassColor.copy(alpha = 0.70f),
            radius = side * 0.27f,
            center = Offset(centerX, centerY),
            style = Stroke(width = side * 0.012f),
        )

        // A small brass mark in the centre: a dot above a widening tab.
        drawCircle(
            color = brassColor,
            radius = side * 0.075f,
            center = Offset(centerX, centerY - side * 0.05f),
        )
        // The tab's top edge, at 0.03 of side above centre, lies inside the dot, so the two shapes
        // join.
        val latch = Path().apply {
            moveTo(centerX - side * 0.035f, centerY - side * 0.03f)
            lineTo(centerX + side * 0.035f, centerY - side * 0.03f)
            lineTo(centerX + side * 0.06f, centerY + side * 0.13f)
            lineTo(centerX - side * 0.06f, centerY + side * 0.13f)
            close()
        }
        drawPath(path = latch, color = brassColor)
    }
}
