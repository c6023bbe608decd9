/*
 * Paints the chosen sky behind a chat's messages on a Canvas. The composable loads ChatSkyStore,
 * reads this chat's choice from its book, and returns at once for the plain sky. Otherwise it
 * prepares 160 stars built from the chat id, a time value looping from 0 to 1 for motion, and a
 * scrim alpha from the dim level and theme. It also keeps a calendar that refreshes on each whole
 * minute. Each sky type layers the private draw helpers below, and a black scrim rect is always
 * drawn last over the result.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

private val Night = Color(0xFF070B1A)
private val StarInk = Color(0xFFF2EEE6)

/**
 * The sky chosen for this chat ([chatId]: the peer id or "group:<id>", as [ChatSkyStore] keys it)
 * drawn behind its messages, under a scrim as dark as the choice's dim level. The plain sky draws
 * nothing. Stars twinkle slowly unless motion is reduced.
 */
@Composable
fun ChatSkyBackdrop(chatId: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    LaunchedEffect(Unit) { ChatSkyStore.load(context) }
    val book by ChatSkyStore.book.collectAsState()
    val choice = book.forChat(chatId)
    // For PLAIN, no stars are built, and no animation or minute clock is started.
    if (choice.sky == ChatSky.PLAIN) return
    // Remembered per chat id and built from SkyMath.seed(chatId), so the same chat keeps the same
    // star list across recompositions.
    val stars = remember(chatId) { SkyMath.stars(SkyMath.seed(chatId), 160) }
    val reduced = rememberReducedMotion()
    // With reduced motion, time stays 0 and stars, aurora and waves are drawn still. Otherwise t
    // runs linearly from 0 to 1 over 12 seconds, then restarts.
    val time = if (reduced) 0f else {
        val t by rememberInfiniteTransition(label = "sky").animateFloat(
            0f, 1f, infiniteRepeatable(tween(12_000, easing = LinearEasing), RepeatMode.Restart), label = "sky-t",
        )
        t
    }
    // highContrast is always false here; lightTheme follows the system theme.
    val scrim = SkyMath.scrimAlpha(choice.dim, highContrast = false, lightTheme = !isSystemInDarkTheme())
    var now by remember { mutableStateOf(Calendar.getInstance()) }
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps until the next whole minute. At 12:03:20.500 the remainder is 20,500 ms, so
            // the delay is 39,500 ms. The loop ends when the composable leaves composition.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            now = Calendar.getInstance()
        }
    }
    Canvas(modifier) {
        when (choice.sky) {
            ChatSky.PLAIN -> Unit
            ChatSky.STARS -> { drawRect(Night); drawStars(stars, time) }
            // The phase is taken from the current time on every draw pass.
            ChatSky.MOON -> { drawRect(Night); drawStars(stars, time); drawMoon(SkyMath.moonPhase(System.currentTimeMillis())) }
            ChatSky.AURORA -> { drawRect(Night); drawStars(stars, time); drawAurora(time) }
            ChatSky.CONSTELLATION -> {
                drawRect(Night)
                // The width-to-height ratio uses a height floored at 1, so a zero-height canvas
                // does not divide by zero. The links are drawn first, so the stars sit on top of
                // them.
                val links = SkyMath.links(stars, 24, size.width / size.height.coerceAtLeast(1f))
                links.forEach { (a, b) ->
                    drawLine(StarInk.copy(alpha = 0.25f), at(stars[a]), at(stars[b]), strokeWidth = 1.5f)
                }
                drawStars(stars, time)
            }
            ChatSky.OCEAN -> drawOcean(time)
            ChatSky.CLOCK -> {
                // Hour and minute come from the minute-refreshed calendar; stars are added only
                // when the period is NIGHT.
                val sky = SkyMath.skyTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
                drawRect(Brush.verticalGradient(clockColors(sky)))
                if (sky == SkyTime.NIGHT) drawStars(stars, time)
            }
        }
        // Drawn after every sky, CLOCK and OCEAN included, so the dim level darkens all of them
        // alike.
        drawRect(Color.Black.copy(alpha = scrim))
    }
}

/**
 * Star coordinates are scaled by the canvas width and height, so one star list fits any canvas
 * size.
 */
private fun DrawScope.at(star: SkyStar) = Offset(star.x * size.width, star.y * size.height)

private fun DrawScope.drawStars(stars: List<SkyStar>, time: Float) {
    stars.forEach { s ->
        // Each star breathes on its own phase, between half and full glow.
        val twinkle = 0.5f + 0.5f * sin(2f * PI.toFloat() * (time + s.phase))
        drawCircle(StarInk.copy(alpha = (s.glow * (0.5f + 0.5f * twinkle)).coerceIn(0f, 1f)), s.size * density, at(s))
    }
}

/** Tonight's moon: a lit disc with the unlit part shaded by the phase (0 new, 0.5 full). */
private fun DrawScope.drawMoon(phase: Double) {
    // The radius is 9% of the shorter side; the centre sits 78% across and 16% down.
    val r = size.minDimension * 0.09f
    val c = Offset(size.width * 0.78f, size.height * 0.16f)
    drawCircle(Color(0xFFEDE6D2), r, c)
    // The shadow slides across the disc: fully over it at new moon, gone at full moon.
    val shift = (-cos(2.0 * PI * phase)).toFloat() * 2f * r
    val sign = if (phase < 0.5) 1f else -1f
    // The shadow's x offset is sign × (2r − (2r − shift) / 2). At phase 0 that is 2r − 2r = 0, so
    // the shadow covers the disc. At 0.25 it is r to the right. At 0.5 it is 2r to the left, a
    // full diameter away, so the disc shows fully lit. Past full, the shadow returns from the
    // left.
    drawCircle(Night.copy(alpha = 0.92f), r, Offset(c.x + sign * (2f * r - (2f * r - shift) / 2f), c.y))
}

private fun DrawScope.drawAurora(time: Float) {
    // Two bands, the second 10% of the height lower and shifted in phase by its index.
    listOf(Color(0xFF3DDC97), Color(0xFF6A5ACD)).forEachIndexed { band, color ->
        val path = Path()
        val base = size.height * (0.22f + band * 0.1f)
        path.moveTo(0f, base)
        var x = 0f
        // The loop steps by a fortieth of the width, giving about 41 points. Each band holds two
        // full waves across (4π), moves one cycle per loop of time, swings 4% of the height and is
        // stroked 5% thick.
        while (x <= size.width) {
            val y = base + sin((x / size.width) * 4f * PI.toFloat() + time * 2f * PI.toFloat() + band) * size.height * 0.04f
            path.lineTo(x, y)
            x += size.width / 40f
        }
        drawPath(path, color.copy(alpha = 0.35f), style = Stroke(width = size.height * 0.05f))
    }
}

private fun DrawScope.drawOcean(time: Float) {
    drawRect(Brush.verticalGradient(listOf(Color(0xFF061225), Color(0xFF0B2A4A))))
    // Six lines from 45% down, 9% apart, so the last sits at 0.45 + 5 × 0.09 = 90%. Each has one
    // and a half waves across (3π) and swings 1.2% of the height.
    for (wave in 0 until 6) {
        val path = Path()
        val base = size.height * (0.45f + wave * 0.09f)
        path.moveTo(0f, base)
        var x = 0f
        while (x <= size.width) {
            val y = base + sin((x / size.width) * 3f * PI.toFloat() + time * 2f * PI.toFloat() + wave) * size.height * 0.012f
            path.lineTo(x, y)
            x += size.width / 40f
        }
        drawPath(path, Color(0xFF5FD3C4).copy(alpha = 0.12f), style = Stroke(width = 2f * density))
    }
}

/**
 * Top-to-bottom gradient colours for each period; night starts from the same Night colour as the
 * star skies.
 */
private fun clockColors(sky: SkyTime): List<Color> = when (sky) {
    SkyTime.DAWN -> listOf(Color(0xFF2B2F5A), Color(0xFFE58F6B))
    SkyTime.DAY -> listOf(Color(0xFF3C7BC7), Color(0xFF9CC9F0))
    SkyTime.DUSK -> listOf(Color(0xFF1E1B44), Color(0xFFB5587A))
    SkyTime.NIGHT -> listOf(Night, Color(0xFF141B3A))
}
