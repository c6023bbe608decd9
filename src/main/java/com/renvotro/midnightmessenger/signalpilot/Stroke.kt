package com.renvotro.midnightmessenger.signalpilot

import kotlin.math.abs

/**
 * One drawn stroke: an ARGB color, a width, and the points as interleaved x,y pairs.
 *
 * An odd-sized point list or one holding a non-finite value is rejected, as is a
 * width that isn't a positive finite number.
 */
data class Stroke(
    val color: Int,
    val width: Float,
    val points: List<Float>
) {
    /**
     * Both checks throw IllegalArgumentException. NaN fails every comparison, so the width check
     * rejects NaN as well as both infinities.
     */
    init {
        require(points.size % 2 == 0 && points.all { it.isFinite() }) { "bad stroke" }
        // Finite and positive.
        require(abs(width) <= Float.MAX_VALUE && width > 0f) { "bad stroke" }
    }
}
