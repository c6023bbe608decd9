package com.renvotro.midnightmessenger.signal

import kotlin.math.sin

/**
 * Pure helpers for the Loft Keeper badge, free of Compose: the numeric rhythm
 * of the badge's pulsing arcs.
 */
object LoftKeeperBadgeArt {

    private const val ROOF_SPEED = 2.2f
    private const val ARC_SPACING = 1.1f
    private const val PULSE_FLOOR = 0.55f
    private const val PULSE_BAND = 0.45f

    /**
     * Alpha for arc [index] at time [t], in [0.55, 1]. In reduced-motion mode
     * the arcs stay at full strength ([index], [t] are ignored).
     */
    fun arcAlpha(index: Int, t: Float, reduced: Boolean): Float {
        if (reduced) return 1f
        // Each arc lags the one before by 1.1 rad, so the pulse moves from arc to arc.
        val phase = t * ROOF_SPEED - index * ARC_SPACING
        // Maps sin's [-1, 1] onto [0, 1]; norm 0.5 gives 0.55 + 0.45 × 0.5 = 0.775.
        val norm = (sin(phase) + 1f) / 2f
        return PULSE_FLOOR + PULSE_BAND * norm
    }
}
