package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.SealColors
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private fun chipText(words: GlobeWords, cell: GlobeCell): String =
    listOfNotNull(cell.label, statusWord(words, cell)).joinToString(" · ")

private fun aiText(words: GlobeWords, cell: GlobeCell): String? =
    if (cell.shield == null && cell.aiHosts > 0) words.ai(cell.aiHosts) else null

private fun chipRect(
    originX: Float,
    pad: Float,
    grid: ChipGrid,
    cellW: Float,
    gap: Float,
    originY: Float,
    top: Float,
    cellH: Float,
    index: Int,
): Rect {
    // Chips are laid out row-major, so index 5 with 3 columns lands in column 2, row 1.
    val left = originX + pad + (index % grid.cols) * (cellW + gap)
    val y = originY + pad + top + (index / grid.cols) * (cellH + gap)
    return Rect(left, y, left + cellW, y + cellH)
}

private fun flyCamera(
    camera: GlobeCamera,
    fs: FloatArray,
    z: Boolean,
    function: (AppHaptic) -> Unit,
    text: MutableState<String?>,
    bubble: MutableState<GlobeBubble?>,
    l: Long,
    tick: MutableIntState,
) {
    text.value = null
    bubble.value = null
    // Zoom is never lowered below 1.6, and never below the current zoom.
    camera.flyToPoint(fs[0], fs[1], fs[2], max(camera.zoom, 1.6f), camNow(l), z)
    // The haptic fires only when z is set and the first step reports a change.
    if (z) if (camera.step(camNow(l), 0f)) function(AppHaptic.SELECT)
    bump(z, tick)
}

private fun DrawScope.drawShield(
    at: Offset,
    z: Float,
    front: Boolean,
    state: ShieldState,
    motion: GlobeMotion,
    t: Float,
    dt: Float,
    reduced: Boolean,
    compact: Boolean,
    flash: Float,
    beam: Offset? = null,
) {
    val p = 1.dp.toPx()
    val rawTarget = if (state == ShieldState.STANDBY) 0.18f else 1f
    // The shield level eases toward its target unless motion is reduced or the level is unset.
    val target = if (reduced || motion.shieldLevel < 0f) rawTarget else motion.shieldLevel + (rawTarget - motion.shieldLevel) * min(1f, dt * 0.7f)
    motion.shieldLevel = target
    // Shields on the far side draw at 35% of the eased level.
    val fade = if (front) target else target * 0.35f
    val r = 12f * p * (if (front) 0.85f + z * 0.25f else 0.7f) * (if (compact) 0.85f else 1f)

    if (front && fade > 0.3f) {
        val pulse = 0.75f + (if (reduced) 0f else sin(t * 1.6f) * 0.25f)
        val edge = stage(
            201,
            164,
            92,
            ((pulse * 0.6f + flash * 0.4f) * fade * 255f).toInt().coerceIn(0, 255),
        )
        val haloStops = arrayOf(
            0f to edge,
            0.35f to stage(
                201,
                164,
                92,
                (pulse * 0.22f * fade * 255f).toInt().coerceIn(0, 255),
            ),
            1f to stage(201, 164, 92, 0),
        )
        drawCircle(
            brush = Brush.radialGradient(*haloStops, center = at, radius = r * 5.2f),
            radius = r * 5.2f,
            center = at,
        )

        // The beam is skipped within 2 dp of the shield, so a near-zero-length gradient line is
        // never drawn.
        if (beam != null && (beam - at).getDistance() > 2f * p) {
            val core = stage(232, 211, 164, (0.95f * fade * 255f).toInt())
            drawLine(
                brush = Brush.linearGradient(listOf(core, stage(201, 164, 92, 0)), start = at, end = beam),
                start = at,
                end = beam,
                strokeWidth = 3.2f * p,
                cap = StrokeCap.Round,
            )
        }

        // The ring repeats every 2.5 units of t, growing from 1.2r to 3.4r while fading to
        // transparent; reduced motion holds it at 30% of the way.
        val cycle = if (reduced) 0.3f else (t * 0.4f) % 1f
        drawCircle(
            color = stage(201, 164, 92, ((1f - cycle) * 0.45f * fade * 255f).toInt()),
            radius = r * 1.2f + cycle * r * 2.2f,
            center = at,
            style = Stroke(width = 1.4f * p),
        )
    }

    val shield = shieldPath(r, at, 1f)
    // Standby settles at 0.18, below this 0.3 cut, so it draws only the dashed outline, while an
    // active shield gets the filled body.
    if (fade > 0.3f) {
        val body = listOf(
            if (flash > 0f) Color.White else SealColors.shieldTop,
            SealColors.shieldBottom,
        )
        drawPath(
            shield,
            brush = Brush.verticalGradient(body, startY = at.y - r, endY = at.y + r),
            alpha = fade,
        )
        drawPath(
            shield,
            color = stage(201, 164, 92, (fade * 0.9f * 255f).toInt()),
            style = Stroke(width = 1.3f * p),
        )
        drawPath(
            shieldPath(r, at, 0.5f),
            color = Color(255, 255, 255, (fade * 0.6f * 255f).toInt()),
            style = Stroke(width = 1.1f * p),
        )
    } else {
        val op = if (front) 1f else 0.4f
        drawPath(
            shield,
            color = stage(201, 164, 92, (op * 0.55f * 255f).toInt()),
            style = Stroke(
                width = 1.2f * p,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * p, 3f * p)),
            ),
        )
    }
}

// Shield outline centred on [at]; [f1] scales the size [f].
private fun shieldPath(f: Float, at: Offset, f1: Float): Path {
    // The shield is 0.86 as wide as it is tall; f1 of 0.5 gives the inner highlight outline.
    val f2 = 0.86f * f * f1
    val f3 = f * f1
    val x = at.x
    val y = at.y
    val path = Path()
    val f4 = y - f3
    path.moveTo(x, f4)
    val f5 = f2 * 0.55f
    val f6 = x + f2
    val f7 = y - 0.72f * f3
    val f8 = y - 0.78f * f3
    path.cubicTo(x + f5, f8, f6, f7, f6, f7)
    val f9 = y + 0.02f * f3
    path.lineTo(f6, f9)
    val f10 = y + 0.58f * f3
    val f11 = f2 * 0.42f
    val f12 = y + 0.88f * f3
    path.cubicTo(f6, f10, x + f11, f12, x, y + f3)
    val f13 = x - f2
    path.cubicTo(x - f11, f12, f13, f10, f13, f9)
    path.lineTo(f13, f7)
    path.cubicTo(f13, f7, x - f5, f8, x, f4)
    path.close()
    return path
}

fun particleBudget(lowRam: Boolean, compact: Boolean): Int {
    if (compact && lowRam) {
        return 420
    }
    if (compact) {
        return 760
    }
    if (lowRam) {
        return 700
    }
    return 1300
}
