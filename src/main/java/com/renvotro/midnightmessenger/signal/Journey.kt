package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.graphics.Color
import kotlin.math.acos

/**
 * A path across the globe through [points]; [cum] holds the cumulative arc length up to each
 * point, with every leg counted as at least 0.18 rad.
 */
internal class Journey(
    val start: Float,
    val colour: Color,
    val points: List<FloatArray>,        // surface points, index 0 = origin end
    val kinds: List<StopKind>,
    val labels: List<String?>,
) {
    val cum: FloatArray = FloatArray(points.size)
    init {
        for (i in 1 until points.size) {
            // Clamping keeps acos away from NaN when rounding pushes the dot product past ±1. The
            // 0.18 floor gives repeated or very close points a visible length.
            cum[i] = cum[i - 1] + maxOf(0.18f, acos(dot3(points[i - 1], points[i]).coerceIn(-1f, 1f)))
        }
    }
    /**
     * points must not be empty, because last() throws otherwise.
     */
    val total = cum.last()
    var arrived = false
    val reached = hashSetOf<Int>()
}
