package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.geometry.Offset

/**
 * Tap-hit bookkeeping for the globe: hit targets recorded while drawing, read by the pointer
 * handlers.
 */
internal class GlobeHits {
    val hits = ArrayList<GlobeHit>()

    /**
     * Kept apart from hits; fanArea, when set, tests points against these targets.
     */
    val fan = ArrayList<GlobeHit>()

    /** Optional point-in-shape test for the fan targets. */
    var fanArea: ((Offset) -> Boolean)? = null
}
