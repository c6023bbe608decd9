package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp

import com.renvotro.midnightmessenger.ui.SealColors
import com.renvotro.midnightmessenger.ui.rememberReducedMotion

/**
 * The Loft Keeper badge: the LOFT_KEEPER medal drawn on a canvas in the
 * verified colour, with a glow that pulses over time. With reduced motion the
 * glow stays off.
 */
@Composable
fun LoftKeeperBadge(
    size: Dp,
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    val reduced = rememberReducedMotion()
    // Elapsed seconds, advanced once per frame while animating.
    val elapsed = remember { mutableFloatStateOf(0f) }
    // The effect exists only while motion is allowed; if reduced turns on, it leaves composition
    // and its loop is cancelled.
    if (!reduced) {
        LaunchedEffect(Unit) {
            // The first frame time is the zero point, so elapsed starts at 0 rather than at the
            // raw frame clock.
            val start = withFrameNanos { it }
            while (true) {
                // Each call suspends until the next frame, so this loop advances once per frame.
                withFrameNanos { nanos -> elapsed.floatValue = (nanos - start) / 1_000_000_000f }
            }
        }
    }
    // A content description is set only when a label is given.
    val a11y = label?.let { modifier.semantics { this.contentDescription = it } } ?: modifier
    // Glow follows the first arc's pulse, rescaled from [0.55, 1] to [0, 0.6].
    val glow = if (reduced) 0f else (LoftKeeperBadgeArt.arcAlpha(0, elapsed.floatValue, false) - 0.55f) / 0.45f * 0.6f
    // At arc alpha 0.775 the glow is 0.225 / 0.45 × 0.6 = 0.3.
    Canvas(a11y.size(size)) {
        drawMedal(TierArt.LOFT_KEEPER, SealColors.verified, false, glow)
    }
}

/** Draws the Loft Keeper badge inside the unit square scaled to [s] px. */
fun DrawScope.drawLoftKeeperBadge(s: Float, t: Float, reduced: Boolean) {
    // Maps unit coordinates to pixels; at s = 48, u(.5, .5) is (24, 24).
    fun u(ux: Float, uy: Float) = Offset(s * ux, s * uy)

    // Medal base — a centred gradient field with a rim.
    drawCircle(Brush.verticalGradient(listOf(SealColors.shieldTop, SealColors.shieldBottom), 0f, s), radius = s * .47f, center = u(.5f, .5f))
    drawCircle(SealColors.rim, radius = s * .44f, center = u(.5f, .5f), style = Stroke(width = s * .06f))
    // The dashed inner ring is drawn only at 24 px and above.
    if (s >= 24f) {
        drawCircle(
            SealColors.rim.copy(alpha = .35f), radius = s * .38f, center = u(.5f, .5f),
            style = Stroke(width = s * .015f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(s * .03f, s * .03f))),
        )
    }

    // Roof arcs: two arcs of increasing radius centred at u(.5, .33), fading
    // between dim and bright.
    for (i in 0 until 2) {
        // Radii are 0.10s and 0.17s, so 4.8 and 8.16 px at s = 48.
        val r = (.10f + i * .07f) * s
        val alpha = LoftKeeperBadgeArt.arcAlpha(index = i, t = t, reduced = reduced)
        // With y pointing down, 210° to 330° passes through 270°, so each arc bows upward over the
        // centre.
        drawArc(
            SealColors.rimLight.copy(alpha = alpha),
            startAngle = 210f,
            sweepAngle = 120f,
            useCenter = false,
            topLeft = Offset(s * .5f - r, s * .33f - r),
            size = Size(r * 2, r * 2),
            style = Stroke(width = s * .03f, cap = StrokeCap.Round),
        )
    }

    // Gabled loft: gable roof rising to the apex from the two eaves, the body,
    // an arched door, a sill below it and a knob.
    drawPath(Path().apply { moveTo(s * .27f, s * .54f); lineTo(s * .5f, s * .37f); lineTo(s * .73f, s * .54f); close() }, SealColors.rimLight)
    // The body's top at .53 overlaps the roof base at .54, leaving no gap between them.
    drawRect(SealColors.rim, topLeft = u(.32f, .53f), size = Size(s * .36f, s * .23f))
    // Drawn after the body so the door sits on top; the 180° sweep from 180° gives it a rounded
    // top.
    drawPath(Path().apply { moveTo(s * .45f, s * .76f); lineTo(s * .45f, s * .65f); arcTo(Rect(s * .45f, s * .6f, s * .55f, s * .7f), 180f, 180f, false); lineTo(s * .55f, s * .76f); close() }, SealColors.shieldBottom)
    drawRect(SealColors.rimLight, topLeft = u(.39f, .76f), size = Size(s * .22f, s * .03f))
    drawCircle(SealColors.seal, radius = s * .035f, center = u(.5f, .86f))
}
