package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import com.renvotro.midnightmessenger.signalpilot.MessageEffect
import com.renvotro.midnightmessenger.ui.MidnightPalette
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

// ── per-effect particle rendering ───────────────────────────────────

private val HEART_COLORS = listOf(
    Color(0xFF6FA8FF), Color(0xFF3B82F6), Color(0xFFB9D4FF), Color(0xFFF472B6)
)

/**
 * seeds holds four floats per particle (x0, y0, phase, delay), so it needs at least 4 × n entries
 * for the largest n used. Confetti alone reads up to 480.
 */
private fun DrawScope.drawEffectLayer(
    effect: MessageEffect,
    seeds: FloatArray,
    tState: MutableFloatState,
    countState: MutableIntState,
    fourPetal: Path,
    shieldPath: Path,
) {
    val t = tState.floatValue
    val count = countState.intValue
    val w = size.width
    val h = size.height
    // Full opacity until t reaches 2.3, then a linear fade to zero at 2.8. For example, t = 2.55
    // gives 0.5. Every effect multiplies its alpha by this.
    val fade = ((2.8f - t) / 0.5f).coerceIn(0f, 1f)
    val d = density

    when (effect) {
        MessageEffect.CONFETTI -> {
            val n = count.coerceAtMost(120)
            for (i in 0 until n) {
                val base = i * 4
                val x0 = seeds[base]
                val y0 = seeds[base + 1]
                val phase = seeds[base + 2]
                val delay = seeds[base + 3]
                val p = (t - delay * 0.5f)
                // Particles wait until t passes their delay, which is up to 0.5 here.
                if (p < 0f) continue
                // gravity drop + sideways drift
                val y = -20f * d + ((y0 * 0.4f + 0.45f) * p * h)
                // Confetti that has fallen past the bottom margin is skipped entirely.
                if (y > h + 20f * d) continue
                val wob = sin(p * 3f + phase * 6.28f) * 24f * d
                val x = x0 * w + wob
                val color = CONFETTI_COLORS[i % CONFETTI_COLORS.size]
                val rot = p * 360f * (phase - 0.5f) * 2f
                val pieceW = 8f * d
                val pieceH = 5f * d
                withTransform({
                    // Rotating about the piece's own centre makes it spin in place. A phase of 0.5
                    // gives no spin, and the extremes give ±360° per unit of p.
                    rotate(rot, pivot = Offset(x, y))
                }) {
                    drawRect(
                        color = color.copy(alpha = fade),
                        topLeft = Offset(x - pieceW / 2f, y - pieceH / 2f),
                        size = androidx.compose.ui.geometry.Size(pieceW, pieceH),
                    )
                }
            }
        }

        MessageEffect.FIREWORKS -> {
            // Three staggered bursts at fixed spots above center
            val n = (count / 3).coerceAtMost(44)
            for (b in 0 until 3) {
                // The bursts start at t = 0, 0.55 and 1.1, and each lasts 1.8.
                val bt = t - b * 0.55f
                if (bt < 0f || bt > 1.8f) continue
                // Burst centres sit at 28%, 50% and 72% of the width. The middle one is 8% of the
                // height lower.
                val cx = w * (0.28f + b * 0.22f)
                val cy = h * (0.30f + (b % 2) * 0.08f)
                val bfade = (1f - bt / 1.8f).coerceIn(0f, 1f) * fade
                val color = CONFETTI_COLORS[(b * 2) % CONFETTI_COLORS.size]
                val reach = min(w, h) * 0.32f
                for (i in 0 until n) {
                    // The index wraps by seeds.size, so bursts reuse seeds instead of reading past
                    // the end. This needs a non-empty array.
                    val s = seeds[(b * n + i) * 4 % seeds.size]
                    val ang = i.toFloat() / n * 2f * PI.toFloat() + 0.2f * s
                    val dist = reach * (0.6f + s * 0.4f) *
                        (1f - (1f - min(1f, bt / 0.9f)).let { it * it })
                    val x = cx + cos(ang) * dist
                    val y = cy + sin(ang) * dist + h * 0.08f * bt * bt // gravity
                    drawCircle(color.copy(alpha = bfade), 2.6f * d, Offset(x, y))
                    // sparkle core
                    drawCircle(
                        Color.White.copy(alpha = bfade * 0.5f), 1.2f * d,
                        Offset(cx + cos(ang) * dist * 0.85f, cy + sin(ang) * dist * 0.85f + h * 0.08f * bt * bt)
                    )
                }
            }
        }

        MessageEffect.HEARTS -> {
            val n = count.coerceAtMost(36)
            for (i in 0 until n) {
                val base = i * 4
                val x0 = seeds[base]
                val y0 = seeds[base + 1]
                val phase = seeds[base + 2]
                val delay = seeds[base + 3]
                val p = (t - delay * 0.8f)
                if (p < 0f) continue
                val y = h + 30f * d - ((y0 * 0.3f + 0.35f) * p * h)
                val x = x0 * w + sin(p * 2f + phase * 6.28f) * 20f * d
                val size = (16f + phase * 18f) * d
                withTransform({
                    translate(x, y)
                    // fourPetal is drawn in unit coordinates and scaled to a 16–34 dp size.
                    scale(size, size, Offset.Zero)
                }) {
                    drawPath(
                        fourPetal,
                        color = HEART_COLORS[i % HEART_COLORS.size].copy(alpha = fade * 0.9f)
                    )
                }
            }
        }

        MessageEffect.BALLOONS -> {
            val n = count.coerceAtMost(14)
            for (i in 0 until n) {
                val base = i * 4
                val x0 = seeds[base]
                val y0 = seeds[base + 1]
                val delay = seeds[base + 3]
                val p = (t - delay * 0.6f)
                if (p < 0f) continue
                val rx = 15f * d  // balloon half-width
                val ry = 19f * d  // balloon half-height
                // Balloons start two half-heights below the bottom edge, so at p = 0 they are
                // fully hidden.
                val yy = h + ry * 2f - ((y0 * 0.25f + 0.45f) * p * h)
                // Keeps balloon centres between 6% and 94% of the width.
                val xx = (x0 * 0.88f + 0.06f) * w + sin(p * 1.6f + i.toFloat()) * 10f * d
                val color = BALLOON_COLORS[i % BALLOON_COLORS.size]
                // string
                drawLine(
                    color = Color.White.copy(alpha = fade * 0.5f),
                    start = Offset(xx, yy + ry),
                    end = Offset(xx + sin(p * 3f + i) * 6f * d, yy + ry + 34f * d),
                    strokeWidth = 1.2f * d
                )
                // body
                drawOval(
                    color = color.copy(alpha = fade * 0.92f),
                    topLeft = Offset(xx - rx, yy - ry),
                    size = androidx.compose.ui.geometry.Size(rx * 2f, ry * 2f)
                )
                // highlight
                drawOval(
                    color = Color.White.copy(alpha = fade * 0.35f),
                    topLeft = Offset(xx - rx / 2f, yy - ry * 2f / 3f),
                    size = androidx.compose.ui.geometry.Size(rx / 2f, ry / 2f)
                )
            }
        }

        MessageEffect.SHIELD_GLOW -> {
            val cx = w / 2f
            val cy = h / 2f
            val rise = (t / 0.4f).coerceAtMost(1f) * fade
            // The pulse completes 1.1 cycles per unit of t.
            val pulse = 0.5f + 0.5f * sin(t * 2f * PI.toFloat() * 1.1f)
            val base = min(w, h) * 0.28f
            // glow rings
            for (ring in 0 until 5) {
                val r = base * (0.7f + ring * 0.18f + pulse * 0.08f)
                drawCircle(
                    MidnightPalette.glow.copy(alpha = (0.07f + pulse * 0.05f) * rise),
                    r, Offset(cx, cy)
                )
            }
            // ice bursts
            for (k in 0 until 2) {
                // kt sweeps 0..1 every 1.25 units of t. The two rings stay half a cycle apart, so
                // one is always expanding.
                val kt = ((t * 0.8f) + k * 0.5f) % 1f
                drawCircle(
                    MidnightPalette.ice.copy(alpha = (1f - kt) * 0.5f * rise),
                    base * (0.6f + kt * 0.9f),
                    Offset(cx, cy),
                    style = Stroke(2f * d)
                )
            }
            // shield plate
            val s = base * (1.1f + pulse * 0.06f)
            withTransform({
                translate(cx, cy)
                scale(s, s, Offset.Zero)
            }) {
                drawPath(shieldPath, MidnightPalette.indigo.copy(alpha = 1f * rise))
                // The stroke width is in unit path space, so the scale by s widens it along with
                // the shield.
                drawPath(
                    shieldPath,
                    MidnightPalette.glow.copy(alpha = (0.6f + pulse * 0.4f) * rise),
                    style = Stroke(0.035f)
                )
            }
        }

        MessageEffect.SPOTLIGHT -> {
            // Soft radial light from the top edge
            val up = (t / 0.3f).coerceAtMost(1f) * fade
            for (ring in 0 until 4) {
                val r = max(w, h) * (0.25f + ring * 0.12f)
                drawCircle(
                    Color.White.copy(alpha = 0.035f * up),
                    r,
                    Offset(w / 2f, -h * 0.05f)
                )
            }
        }

        MessageEffect.GENTLE -> {
            val n = count.coerceAtMost(14)
            for (i in 0 until n) {
                val base = i * 4
                val x0 = seeds[base]
                val y0 = seeds[base + 1]
                val phase = seeds[base + 2]
                val pulse = 0.5f + 0.5f * sin(t * 1.5f + phase * 6.28f)
                drawCircle(
                    MidnightPalette.ice.copy(alpha = 0.35f * pulse * (min(1f, t / 0.8f)) * fade),
                    (2f + phase * 3f) * d,
                    Offset(x0 * w, y0 * h - (t * 8f) * d)
                )
            }
        }
    }
}
