package com.renvotro.midnightmessenger.signalpilot

import kotlin.math.abs
import kotlin.math.round

/**
 * An area centre. Latitude and longitude must be finite and within range.
 */
data class AreaCircle(
    val lat: Double,
    val lon: Double,
) {
    init {
        // NaN and infinities are rejected along with out-of-range values, so every instance holds
        // a valid position.
        require(lat.isFinite() && lon.isFinite() && abs(lat) <= 90 && abs(lon) <= 180) { "invalid area" }
    }

    companion object {
        /** Builds an area from untyped coordinates, rounded to three decimals; throws
         *  [IllegalArgumentException] for non-numbers or invalid values. */
        fun of(lat: Any?, lon: Any?): AreaCircle {
            // Any Number subtype is accepted; strings, null and other types fail here.
            require(lat is Number && lon is Number)
            return AreaCircle(round3(lat.toDouble()), round3(lon.toDouble()))
        }

        internal fun round3(v: Double): Double {
            require(v.isFinite())
            // For example, 12.34567 becomes 12.346.
            return round(v * 1000) / 1000
        }
    }
}
