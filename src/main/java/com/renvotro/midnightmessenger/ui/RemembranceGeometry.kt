package com.renvotro.midnightmessenger.ui

import kotlin.math.PI
import kotlin.math.sin

/**
 * The pure geometry of the special badges (rem-seal / rem-capsule / rem-laurel): seal
 * blob math and leaf arrangement. No Android types.
 */
object RemembranceGeometry {
    data class Leaves(val count: Int, val radius: Float, val from: Float, val to: Float)

    val SEAL_LEAVES_LEFT = Leaves(7, 0.55f, 120f, 235f)
    /**
     * The right sets mirror the left about the vertical axis: each angle is 180 minus the left one
     * (180 - 120 = 60, 180 - 235 = -55).
     */
    val SEAL_LEAVES_RIGHT = Leaves(7, 0.55f, 60f, -55f)
    val WREATH_LEFT = Leaves(9, 0.62f, 105f, 250f)
    val WREATH_RIGHT = Leaves(9, 0.62f, 75f, -70f)

    /**
     * The seal blob's radius function: 48 samples around the perimeter, unit coordinates
     * (the path scales by the badge size). The seven-lobed sine wobble is the badge's
     * hand-drawn edge; the constants ARE the design.
     */
    const val SEAL_POINTS = 48

    fun sealRadius(k: Int): Double {
        val a = 2.0 * PI * k / SEAL_POINTS
        // Ranges over 0.92 plus or minus 0.075, so 0.845 to 0.995, never reaching the unit edge.
        return 0.92 + sin(7.0 * a) * 0.05 + sin(13.0 * a + 1.0) * 0.025
    }

    /** Evenly spaced leaf angles from [from] to [to] inclusive (count >= 2). */
    fun leafAngles(count: Int, from: Float, to: Float): List<Float> = List(count) { i ->
        from + (to - from) * i / (count - 1).coerceAtLeast(1)
    }
}
