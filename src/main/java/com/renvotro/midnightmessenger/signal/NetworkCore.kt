/*
 * Draws the network as a turning globe on a Compose canvas and lets the user pick a Loft by
 * tapping near its dot. Each cell's place comes once per cell list from placeCells. A frame loop
 * advances the yaw angle, and every redraw projects each place through that yaw and a fixed tilt.
 * The drawing pass refills a map of near-side screen positions that the tap handler reads, so taps
 * only reach dots drawn in the latest frame.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.ui.LoftColors
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The network as a slowly turning sphere: every Loft a dot at its place ([placeCells]), links
 * drawn between linked Lofts on the near side, yours ringed. Tapping a dot selects it. Under
 * reduced motion the sphere holds still. In [tourMode] (the welcome tour) nothing is selectable;
 * [showLabels] writes the Loft names beside the near dots; [nightMode] darkens the sphere.
 */
@Composable
internal fun NetworkCoreSphere(
    cells: List<GlobeCell>,
    links: List<GlobeLink>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    tourMode: Boolean = false,
    showLabels: Boolean = true,
    nightMode: Boolean = false,
    reducedMotion: Boolean = rememberReducedMotion(),
) {
    val reduced = reducedMotion
    val measurer = rememberTextMeasurer()
    val placed = remember(cells) { placeCells(cells, null) }
    var yaw by remember { mutableFloatStateOf(0f) }
    // The loop restarts whenever reduced changes; under reduced motion it returns at once, so yaw
    // keeps its last value.
    LaunchedEffect(reduced) {
        if (reduced) return@LaunchedEffect
        // last starts at 0 so the first frame only records its time; each later frame adds elapsed
        // seconds times 0.12 radians, so a full turn takes about 2π / 0.12 ≈ 52 seconds.
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) yaw += (now - last) / 1E9f * 0.12f
                last = now
            }
        }
    }
    // Tips the sphere about the horizontal axis by 0.32 radians, roughly 18 degrees, on top of the
    // yaw turn.
    val tilt = 0.32f
    // Screen positions of the dots on the near side, filled while drawing and read by taps.
    val front = remember { HashMap<String, Offset>() }
    Canvas(
        modifier.pointerInput(cells, tourMode) {
            if (tourMode) return@pointerInput
            // Takes the nearest near-side dot and selects it only within 28 dp: a tap 20 dp from a
            // dot selects it, one 30 dp from every dot does nothing, and an empty map gives no
            // selection.
            detectTapGestures { tap ->
                front.minByOrNull { (_, at) -> hypot(at.x - tap.x, at.y - tap.y) }
                    ?.takeIf { (_, at) -> hypot(at.x - tap.x, at.y - tap.y) < 28.dp.toPx() }
                    ?.let { onSelect(it.key) }
            }
        },
    ) {
        // The sphere's radius is 42% of the shorter side, so a 400 by 300 px canvas gives r = 126
        // px about the centre (200, 150).
        val r = size.minDimension * 0.42f
        val c = Offset(size.width / 2f, size.height / 2f)
        // Turns the unit vector about the vertical axis by yaw, then about the horizontal axis by
        // tilt, and returns screen x, screen y (flipped, as screen y grows downward) and depth,
        // where depth above 0 faces the viewer. At yaw 0, (0, 0, 1) gives y2 ≈ −0.31 and z2 ≈
        // 0.95, so it is near and drawn 0.31 r below the centre.
        fun project(v: FloatArray): Triple<Float, Float, Float> {
            val x1 = v[0] * cos(yaw) + v[2] * sin(yaw)
            val z1 = -v[0] * sin(yaw) + v[2] * cos(yaw)
            val y2 = v[1] * cos(tilt) - z1 * sin(tilt)
            val z2 = v[1] * sin(tilt) + z1 * cos(tilt)
            return Triple(c.x + x1 * r, c.y - y2 * r, z2)
        }
        drawCircle(if (nightMode) Color(0xFF060B14) else Color(0xFF0E1A2B), r, c)
        drawCircle(if (nightMode) Color(0xFF1A2638) else Color(0xFF2B3F5C), r, c, style = Stroke(1.dp.toPx()))
        // Cleared each frame so dots that have turned away stop taking taps.
        front.clear()
        val screen = HashMap<String, Triple<Float, Float, Float>>()
        placed.forEach { (id, v) -> screen[id] = project(v) }
        links.forEach { link ->
            val a = screen[link.a] ?: return@forEach
            val b = screen[link.b] ?: return@forEach
            // A link is drawn only when both ends face the viewer; a link naming a cell that has
            // no place is skipped.
            if (a.third > 0f && b.third > 0f) {
                drawLine(LoftColors.online.copy(alpha = 0.35f), Offset(a.first, a.second), Offset(b.first, b.second), 1.dp.toPx())
            }
        }
        cells.forEach { cell ->
            val (x, y, z) = screen[cell.id] ?: return@forEach
            val near = z > 0f
            val alpha = if (near) 1f else 0.25f
            // Mine or home is checked first, so your own Loft keeps the ours colour even when it
            // is offline.
            val fill = when {
                cell.mine || cell.home -> LoftColors.ours
                cell.online -> LoftColors.online
                else -> LoftColors.offlineFill
            }
            // Home dots have a 6 dp radius, others 4 dp; the ours ring sits 2 dp outside the dot
            // and the selection ring 5 dp.
            val dot = (if (cell.home) 6 else 4).dp.toPx()
            drawCircle(fill.copy(alpha = alpha), dot, Offset(x, y))
            if (cell.mine || cell.home) drawCircle(LoftColors.oursRing.copy(alpha = alpha), dot + 2.dp.toPx(), Offset(x, y), style = Stroke(1.5.dp.toPx()))
            if (!tourMode && cell.id == selectedId) drawCircle(Color.White, dot + 5.dp.toPx(), Offset(x, y), style = Stroke(1.5.dp.toPx()))
            if (near) front[cell.id] = Offset(x, y)
            // Labels go only beside near dots with a non-blank name, offset right of the dot and
            // slightly up.
            if (showLabels && near && cell.label.isNotBlank()) {
                drawText(
                    measurer,
                    cell.label,
                    Offset(x + dot + 3.dp.toPx(), y - 7.dp.toPx()),
                    TextStyle(color = Color.White.copy(alpha = 0.8f), fontSize = 10.sp),
                )
            }
        }
    }
}

/** A legend mark: a dot of [fill] with a ring of [ring], softly lit when [glow]. */
@Composable
internal fun LegendDot(fill: Color, ring: Color = fill, glow: Boolean = false) {
    // The shadow comes before the clip, so the glow falls outside the circular clip rather than
    // being cut off by it.
    Box(
        Modifier
            .size(10.dp)
            .let { if (glow) it.shadow(4.dp, CircleShape, ambientColor = fill, spotColor = fill) else it }
            .clip(CircleShape)
            .background(fill)
            .border(1.5.dp, ring, CircleShape),
    )
}

/** The legend under the sphere: yours, live, offline, AI hosts, shields and traffic. */
@Composable
internal fun NetworkCoreLegend(modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        ComposableSingletonsNetworkCoreKt.`lambda$-651755442`()
        ComposableSingletonsNetworkCoreKt.`lambda$-655469418`()
        ComposableSingletonsNetworkCoreKt.`lambda$309869773`()
        ComposableSingletonsNetworkCoreKt.`lambda$-1916103576`()
        ComposableSingletonsNetworkCoreKt.`lambda$-1734879503`()
        ComposableSingletonsNetworkCoreKt.`lambda$-1613380657`()
    }
}
