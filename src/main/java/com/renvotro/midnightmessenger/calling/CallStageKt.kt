/*
 * Draws a call participant's avatar over a canvas halo whose color, glow and ring count depend on
 * whether the call is private and whether it is ringing. A clock from rememberCallClock drives the
 * expanding rings. When reduced motion is on or the call has ended, the code draws one static ring
 * instead.
 */

package com.renvotro.midnightmessenger.calling

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.PersonAvatar
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import android.graphics.Paint
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.signal.ParticleField
import com.renvotro.midnightmessenger.ui.ArtText
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

private val CALL_GREY = Color(0xFF9A958C)

// The avatar that sits in the call stage, with its animated ring and glow
// drawn on a canvas behind it.
@Composable
fun CallAvatar(info: CallStageInfo, size: Int = 116) {
    val reduce = rememberReducedMotion()
    // The ring loop reads this clock only when reduced motion is off and the call has not ended,
    // which is the same condition passed in here.
    val clock by rememberCallClock(reduce || info.ended)
    val secure = info.security == CallSecurity.PRIVATE
    val ring = if (secure) CALL_BRASS else CALL_GREY
    val textRing = ring
    // The 64 dp extra gives 32 dp of margin per side, enough for the largest ring (base + 30 dp);
    // at size 116 the glow reaches 89.9 dp of the 90 dp half-width.
    Box(Modifier.size((size + 64).dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize(), onDraw = {
            val c = Offset(this.size.width / 2f, this.size.height / 2f)
            val base = size.dp.toPx() / 2f
            if (secure) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(ring.copy(alpha = 0.30f), Color.Transparent), center = c,
                        radius = base * 1.55f,
                    ),
                    radius = base * 1.55f, center = c,
                )
            }
            if (!reduce && !info.ended) {
                // Calm mode: one grey ring. Ringing: faster. Private: brass rings.
                val period = if (info.ringing) 1.4f else 2.8f
                val rings = if (secure || info.ringing) 3 else 1
                for (k in 0 until rings) {
                    // Each ring's phase is offset by k/rings so the rings stay evenly spaced. For
                    // example, clock 2.1, period 1.4, k 1 of 3: 1.5 + 0.333 gives t ≈ 0.833.
                    val t = ((clock / period) + k.toFloat() / rings) % 1f
                    // A ring fades as t grows and grows from base + 4 dp at t 0 toward base + 30
                    // dp as t nears 1.
                    val alpha = (1f - t) * (if (secure) 0.55f else 0.35f)
                    drawCircle(
                        color = ring.copy(alpha = alpha), radius = base + 4.dp.toPx() + 26.dp.toPx() * t,
                        center = c, style = Stroke(width = 1.6f.dp.toPx()),
                    )
                }
            } else {
                // This single fixed ring is drawn when there is no animation.
                drawCircle(
                    color = textRing.copy(alpha = 0.55f), radius = base + 5.dp.toPx(), center = c,
                    style = Stroke(width = 1.5f.dp.toPx()),
                )
            }
        })
        // The avatar is declared after the canvas, so it paints on top of the halo.
        PersonAvatar(
            name = info.name, key = info.avatarKey, photoJpeg = info.photoJpeg, sizeDp = size,
        )
    }
}

/*
 * Draws a call-status scene onto a Compose DrawScope: a shaded sphere of moving particles, a
 * curved link between two endpoint nodes, travelling packets and two text labels. The single
 * function paints in a fixed order (aura, shell, particles, rim, link, packets, nodes, labels), so
 * each later layer covers the earlier ones. Each frame, particle positions are projected from a
 * ParticleField into caller-owned strip buffers and counts, which are reused rather than
 * allocated. The peer-playing flag switches most colors and alphas between an active palette and
 * grey.
 */
private val CALL_VIOLET = Color(0xFFD98A80)

/**
 * The caller must pass at least six strip buffers, each holding two floats per particle that can
 * land in it, and at least six stripCounts entries. The px Paint's color and strokeWidth are
 * overwritten for every batch.
 */
internal fun DrawScope.drawCallOrb(
    time: State<Float>,
    peerPlaying: Boolean,
    meterActive: Boolean,
    stripCounts: IntArray,
    base: ParticleField,
    strip: Array<FloatArray>,
    strong: Boolean,
    cutLabelMeter: TextMeasurer,
    leftLabel: String,
    rightLabel: String,
    px: Paint,
) {
    val t = time.value
    val cx = size.width / 2f
    val cy = size.height / 2f
    // Keeps the orb inside both axes. For example, on a 1000x800 canvas r = min(300, 336) = 300.
    val r = minOf(size.width * 0.30f, size.height * 0.42f)

    val auraCol = Color(if (peerPlaying) 0x402E4C78 else 0x22FFFFFF)
    drawCircle(
        brush = Brush.radialGradient(
            listOf(auraCol, Color.Transparent),
            Offset(cx, cy), r * 1.5f,
        ),
        radius = r * 1.5f, center = Offset(cx, cy),
    )
    drawCircle(
        (if (peerPlaying) CALL_BRASS else CALL_GREY).copy(alpha = 0.16f),
        radius = r * 1.22f, center = Offset(cx, cy), style = Stroke(width = 1.dp.toPx()),
    )

    val shellBrush = Brush.radialGradient(
        listOf(
            Color(if (peerPlaying) 0xE61F3350 else 0xE62C2B29),
            Color(if (peerPlaying) 0xF20A0E15 else 0xF2121211),
        ),
        Offset(cx - r * 0.3f, cy - r * 0.35f), r * 1.2f,
    )
    drawCircle(shellBrush, radius = r, center = Offset(cx, cy))

    // Spin around the vertical axis (frozen while the meter is open), then a fixed tilt.
    val cx_t = if (meterActive) 0.6f else t * 0.1f
    val cyR = cos(cx_t)
    val syR = sin(cx_t)
    val cxT = cos(0.31415927f)
    val sxT = sin(0.31415927f)

    // Visible particles are batched into six point lists: three brightness bands,
    // doubled for the second hue used on the negative side of the pattern.
    stripCounts.fill(0)
    val count = base.count
    for (i in 0 until count) {
        // b is a moving interference of lat/lon waves. The check below drops values near zero,
        // which leaves the visible particles in drifting patches.
        val b = sin(base.lat[i] * 3f + t * 0.35f) * cos(base.lon[i] * 2f - t * 0.2f) +
            sin(base.lon[i] * 5f + base.lat[i] * 2f + t * 0.6f) * 0.5f
        if (abs(b) < 0.1f) continue
        // Rotates about the vertical axis first, then applies the fixed tilt. Points whose tilted
        // depth z2 is negative are on the far side and are skipped.
        val x1 = base.x[i] * cyR - base.z[i] * syR
        val z1 = base.x[i] * syR + base.z[i] * cyR
        val y2 = base.y[i] * cxT - z1 * sxT
        val z2 = base.y[i] * sxT + z1 * cxT
        if (z2 < 0f) continue
        val light = 0.45f + abs(b).coerceAtMost(1f) * 0.75f
        // For example, b = 0.5 gives light 0.825. At z2 = 1 that is 0.825 * 1 * 3 = 2.475, so band
        // 2; at z2 = 0 it is 0.825 * 0.35 * 3 ≈ 0.87, so band 0.
        val band = (light * (0.35f + z2 * 0.65f) * 3f).toInt().coerceAtMost(2)
        // Strips 3 to 5 are filled only while the peer is playing. When idle, every particle goes
        // to strips 0 to 2.
        val si = (if (peerPlaying && b < 0f) 3 else 0) + band
        val arr = strip[si]
        val o = stripCounts[si]
        // Scales the projected coordinates by r. y is subtracted because screen y grows downward.
        arr[o * 2] = cx + x1 * r
        arr[o * 2 + 1] = cy - y2 * r
        stripCounts[si] = o + 1
    }

    val canvas = drawContext.canvas
    for (s in 0 until 6) {
        val cnt = stripCounts[s]
        if (cnt == 0) continue
        val pal = s % 3
        // Brighter bands are more opaque. Band 2 gives 0.25 + 0.75 = 1.0 while playing, and 0.25 +
        // 0.45 = 0.7 when idle.
        val a = 0.25f + (pal + 1) / 3f * 0.75f * (if (peerPlaying) 1f else 0.6f)
        px.color = (if (peerPlaying) { if (s < 3) CALL_BRASS else CALL_VIOLET } else CALL_GREY)
            .copy(alpha = a).toArgb()
        px.strokeWidth = 1.7f.dp.toPx() * (0.8f + pal * 0.2f)
        // drawPoints counts floats, not points, so the count is doubled.
        canvas.nativeCanvas.drawPoints(strip[s], 0, cnt * 2, px)
    }

    drawCircle((if (peerPlaying) CALL_BRASS else CALL_GREY).copy(alpha = 0.35f), r, Offset(cx, cy), style = Stroke(width = 1.2f.dp.toPx()))

    // Point on the quadratic curve from a to b with control point ctrl, at parameter u.
    fun orbPoint(a: Offset, ctrl: Offset, b: Offset, u: Float): Offset {
        val mu = 1f - u
        return Offset(
            mu * mu * a.x + 2 * mu * u * ctrl.x + u * u * b.x,
            mu * mu * a.y + 2 * mu * u * ctrl.y + u * u * b.y,
        )
    }
    // The control point sits above both endpoints, which bows the link upward across the top of
    // the orb.
    val o1 = Offset(cx - r * 0.66f, cy + r * 0.10f)
    val o2 = Offset(cx + r * 0.62f, cy - r * 0.18f)
    val ctrl = Offset(cx, cy - r * 1.15f)
    val path = Path().apply {
        moveTo(o1.x, o1.y)
        quadraticBezierTo(ctrl.x, ctrl.y, o2.x, o2.y)
    }

    if (peerPlaying) {
        drawPath(
            path,
            CALL_BRASS.copy(alpha = if (strong) 0.28f else 0.14f),
            style = Stroke(width = 6.dp.toPx(), cap = StrokeCap.Round),
        )
        drawPath(
            path,
            CALL_BRASS.copy(alpha = if (strong) 0.95f else 0.5f),
            style = Stroke(
                width = 1.6f.dp.toPx(), cap = StrokeCap.Round,
                pathEffect = if (strong) null
                else PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 5.dp.toPx())),
            ),
        )
    } else {
        drawPath(
            path,
            CALL_GREY.copy(alpha = 0.55f),
            style = Stroke(
                width = 1.2f.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 5.dp.toPx())),
            ),
        )
    }

    if (strong && !meterActive) {
        val packet = if (peerPlaying) Color.White else CALL_GREY
        // The two packets are half a cycle apart, and each crosses the link in 2.4 time units. The
        // second packet travels from o2 back to o1 because its parameter is reversed. orbPoint
        // uses the same endpoints and control point as the path, so the packets stay on the drawn
        // curve.
        val u1 = (t / 2.4f) % 1f
        val u2 = (t / 2.4f + 0.5f) % 1f
        listOf(u1 to false, u2 to true).forEach { (u, rev) ->
            val uu = if (rev) 1f - u else u
            val p = orbPoint(o1, ctrl, o2, uu)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(packet.copy(alpha = 0.85f), Color.Transparent), p, 7.dp.toPx(),
                ),
                radius = 7.dp.toPx(), center = p,
            )
            drawCircle(packet, radius = 1.8f.dp.toPx(), center = p)
        }
    }

    // pulse ranges from 0 to 1, which sets the node glow alpha between 0.55 and 0.8. It is pinned
    // at the midpoint while the meter is open.
    val pulse = if (meterActive) 0.5f else (sin(t * 2.2f) + 1f) / 2f
    listOf(o1 to true, o2 to false).forEach { (o, isNet) ->
        val nodeCol = if (!peerPlaying) CALL_GREY else if (isNet) Color.White else CALL_BRASS
        drawCircle(
            brush = Brush.radialGradient(
                listOf(nodeCol.copy(alpha = 0.55f + pulse * 0.25f), Color.Transparent),
                o, 13.dp.toPx(),
            ),
            radius = 13.dp.toPx(), center = o,
        )
        drawCircle(nodeCol, radius = 3.2f.dp.toPx(), center = o)
        drawCircle(nodeCol.copy(alpha = 0.7f), radius = 8.dp.toPx(), center = o,
            style = Stroke(width = 1.dp.toPx()))
    }

    fun drawRoomLabel(text: String, anchor: Offset, clampRight: Boolean) {
        val style = TextStyle(
            color = CALL_INK.copy(alpha = 0.85f),
            fontSize = ArtText.size(9f),
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.sp,
        )
        val layout = cutLabelMeter.measure(text, style)
        // Centers the label under its anchor. The right label is clamped to both canvas edges; the
        // left label is clamped only at the left edge.
        val left = anchor.x - layout.size.width / 2f
        val tx = if (clampRight) {
            // If the text is wider than the canvas, the upper bound is raised to zero so that
            // coerceIn never gets a maximum below its minimum.
            left.coerceIn(0f, (size.width - layout.size.width).coerceAtLeast(0f))
        } else {
            left.coerceAtLeast(0f)
        }
        // Places the text 12dp below the node center, clear of the node's 8dp ring.
        val ty = anchor.y + 12.dp.toPx()
        drawText(layout, topLeft = Offset(tx, ty))
    }

    drawRoomLabel(leftLabel, o1, false)
    drawRoomLabel(rightLabel, o2, true)
}
