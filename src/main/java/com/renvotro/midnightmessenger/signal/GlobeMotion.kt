/*
 * Holds the globe's mutable animation state: seeded point positions, drift speeds and families,
 * journey and flash bookkeeping, timers, reusable projection buckets for points and stars, the sun
 * direction, and preallocated paths.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.graphics.Path
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.PI
import kotlin.math.asin

internal class GlobeMotion(count: Int, starCount: Int) {
    var count = 0
    var fanShown = false
    var lastT = 0f
    val lat = FloatArray(count)
    val lon = FloatArray(count)
    val speed = FloatArray(count)
    val family = IntArray(count)
    init {
        val lcg = Lcg(20261008L)
        for (i in 0 until count) {
            // The asin spreads points evenly by area. For example, a draw of 0.75 gives asin(0.5),
            // about 0.524 rad or 30 degrees.
            lat[i] = asin(2f * lcg.next() - 1f) // uniform on the sphere
            lon[i] = 2f * PI.toFloat() * lcg.next()
            // Two crossing families: every third point drifts the other way.
            family[i] = if (i % 3 == 0) 1 else 0
            speed[i] = when (family[i]) {
                // With a draw of 0.5, family 1 gets -0.06 and family 0 gets 0.1. The opposite
                // signs make the two families cross.
                1 -> -(0.03f + 0.06f * lcg.next())
                else -> 0.05f + 0.1f * lcg.next()
            }
        }
    }

    val journeys = ArrayList<Journey>()
    val flashes = HashMap<String, Float>()
    var nextJourney = 1.2f
    var nextAmbient = 2f
    var shieldLevel = -1f
    // Six projection buckets, reused across frames.
    val buffers = Array(6) { FloatArray(count * 2) }
    val counts = IntArray(6)
    val stars = starField(starCount)
    /**
     * Each bucket holds two floats per star, matching the point buffers.
     */
    val starBuffers = Array(6) { FloatArray(starCount * 2) }
    val starCounts = IntArray(6)
    var pulseAt = -10f
    var lastR = 300f
    // Latest unit sun direction.
    var sun = floatArrayOf(0f, 0f, 1f)
    /**
     * Half of Long.MIN_VALUE, so subtracting it from any timestamp below 2^62 stays within Long
     * range.
     */
    var sunAt = Long.MIN_VALUE / 2
    val night = FloatArray(128)
    // Paths are allocated once and reused.
    val nightPath = Path()
    val clipPath = Path()
    val edgePath = Path()
}
