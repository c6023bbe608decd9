package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import kotlin.math.sqrt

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
