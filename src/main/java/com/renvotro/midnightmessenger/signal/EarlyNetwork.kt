package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import android.content.Context
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.MidnightPalette
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The RowScope receiver lets this be passed straight as a button's content.
 */
private val seeHowButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cell_early_see_how))
}

/**
 * Data for the early-network view shown while the network has only a few cells: a header text,
 * a deterministic star field and the lines joining the stars. The stars come from a seeded PRNG,
 * so the same seed always gives the same picture.
 */
object EarlyNetwork {
    /** Below this many cells the network counts as early. */
    const val EARLY_BELOW = 10

    const val STAR_COUNT = 46
    const val CTA_TITLE = "Run a Loft"
    const val CTA_TEXT = "Help carry the network from your computer. A Loft passes along encrypted messages it can't read. Windows, Mac or Linux, in any country."

    /** Header label for the early-network layout. */
    fun header(cellCount: Int, context: Context? = null): String = cellPlural(
        context,
        R.plurals.cell_early_header,
        cellCount,
        "Early network · $cellCount Loft${if (cellCount == 1) "" else "s"} and growing",
        cellCount,
    )

    /** Whether [cellCount] qualifies for the early-network mode at all. */
    fun isEarly(cellCount: Int): Boolean = cellCount < EARLY_BELOW

    /**
     * One background star. [x]/[y] are 0..1 normalized against the canvas, so [lines] and the
     * renderer agree on where a star is on any screen size.
     */
    class Star(val x: Float, val y: Float, val radiusDp: Float, val alpha: Float, val phase: Float)

    /**
     * [count] background stars, fully determined by [seed] — same seed, same stars, every time.
     * A simple 64-bit LCG, not `kotlin.random.Random(seed)`, so the sequence is defined here.
     */
    fun stars(count: Int = STAR_COUNT, seed: Long = 1592643089L): List<Star> {
        var state = seed
        fun next(): Float {
            // Long overflow wraps modulo 2^64, which this LCG relies on. Changing either constant
            // changes every picture.
            state = state * 6364136223846793005L + 1442695040888963407L
            // The low bits of an LCG cycle quickly, so only bits 40..63 are used.
            val bits = (state ushr 40) and 0xFFFFFFL // take 24 high bits
            // Dividing by 2^24 - 1 gives 0..1 inclusive, and 0xFFFFFF maps to exactly 1f.
            return bits / 16777215f
        }
        return List(count) {
            // Draw order is x, y, radius, alpha, phase, and reordering moves every star. Radius
            // spans 0.6..1.7 dp, alpha 0.1..0.32, and phase 0..6.28.
            Star(
                x = next(),
                y = next(),
                radiusDp = 0.6f + next() * 1.1f,
                alpha = 0.1f + next() * 0.22f,
                phase = next() * 6.28f,
            )
        }
    }

    /**
     * Thin chords joining each star to its single nearest neighbor, if it is no farther than
     * [maxLength]. Capped at [max] lines total. Pairs are returned sorted (a < b) and deduplicated
     * so the same two stars referencing each other's nearest-neighbor never draws twice.
     */
    fun lines(stars: List<Star>, max: Int = 14, maxLength: Float = 0.16f): List<Pair<Int, Int>> {
        val out = ArrayList<Pair<Int, Int>>()
        for (i in stars.indices) {
            var best = -1
            var bestD = Float.MAX_VALUE
            for (j in stars.indices) {
                if (j == i) continue
                val dx = stars[i].x - stars[j].x
                val dy = stars[i].y - stars[j].y
                // Squared distance is enough to pick the nearest, so sqrt is taken once per star.
                val d = dx * dx + dy * dy
                if (d < bestD) { bestD = d; best = j }
            }
            val dist = sqrt(bestD)
            val pair = if (i < best) i to best else best to i
            // With fewer than two stars best stays -1, so nothing is added.
            if (best >= 0 && dist <= maxLength && pair !in out) out.add(pair)
            // Earlier stars get their chord first once the cap is near.
            if (out.size >= max) break
        }
        return out
    }
}

@Composable
fun ConstellationBackdrop(modifier: Modifier = Modifier) {
    val reduced = rememberReducedMotion()
    val stars = remember { EarlyNetwork.stars() }
    // Lines hold index pairs into stars, so they are keyed on stars and must be rebuilt whenever
    // the star list changes.
    val lines = remember(stars) { EarlyNetwork.lines(stars) }
    // Under reduced motion no infinite transition is created and t stays at 0, so the backdrop is
    // drawn once and never animates.
    val t = if (reduced) 0f else {
        val transition = rememberInfiniteTransition(label = "constellation")
        // 6.28 is about 2π, so sin makes one full cycle every 14 s, and Restart jumps back to 0 at
        // nearly the same sine value.
        transition.animateFloat(
            0f, 6.28f,
            infiniteRepeatable(tween(14000, easing = LinearEasing), RepeatMode.Restart),
            label = "constellation-twinkle",
        ).value
    }
    // The canvas is purely decorative, so its semantics are cleared and accessibility services
    // skip it.
    Canvas(modifier = modifier.clearAndSetSemantics { }) {
        // Star positions are fractions of the canvas, e.g. x = 0.5 on a 400 px width lands at 200
        // px.
        val w = size.width
        val h = size.height
        // Lines are drawn before stars so the dots sit on top of them.
        for ((ai, bi) in lines) {
            drawLine(
                color = MidnightPalette.ice.copy(alpha = 0.06f),
                start = Offset(stars[ai].x * w, stars[ai].y * h),
                end = Offset(stars[bi].x * w, stars[bi].y * h),
                strokeWidth = 0.8.dp.toPx(),
            )
        }
        for (s in stars) {
            // Twinkle swings between 0.4 and 1.0; the per-star phase keeps stars from pulsing
            // together.
            val twinkle = if (reduced) 1f else 0.7f + 0.3f * sin(t + s.phase)
            // The twinkle is folded into the colour's alpha, clamped to a valid range.
            val resolved = (s.alpha * twinkle).coerceIn(0f, 1f)
            drawCircle(
                color = Color.White.copy(alpha = resolved),
                radius = s.radiusDp.dp.toPx(),
                center = Offset(s.x * w, s.y * h),
            )
        }
    }
}

// Card inviting the user to run a cell.
@Composable
fun RunCellCtaCard(onRunCell: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🛰", fontSize = AppType.titleLarge)
                Spacer(Modifier.width(8.dp))
                Text(
                    stringResource(R.string.cell_run_title),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = AppType.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                stringResource(R.string.cell_early_cta_text),
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                fontSize = AppType.bodySmall,
            )
            Button(onClick = onRunCell, content = seeHowButtonText)
        }
    }
}
