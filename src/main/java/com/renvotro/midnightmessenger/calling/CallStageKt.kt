/*
 * Draws a call participant's avatar over a canvas halo whose color, glow and ring count depend on
 * whether the call is private and whether it is ringing. A clock from rememberCallClock drives the
 * expanding rings. When reduced motion is on or the call has ended, the code draws one static ring
 * instead.
 */
@file:JvmName("CallStageKt")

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

private val CALL_BRASS = Color(0xFF6FB8AF)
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
            name = info.name, avatarKey = info.avatarKey, jpeg = info.photoJpeg, sizeDp = size,
        )
    }
}
