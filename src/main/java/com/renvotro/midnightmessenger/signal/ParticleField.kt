package com.renvotro.midnightmessenger.signal

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Particles spread over a unit sphere on a Fibonacci lattice, with slight per-index jitter. */
class ParticleField(val count: Int) {
    val x = FloatArray(count)
    val y = FloatArray(count)
    val z = FloatArray(count)

    /** Latitude and longitude of each particle, in radians. */
    val lat = FloatArray(count)
    val lon = FloatArray(count)
    val big = BooleanArray(count)

    init {
        // Golden angle, about 2.39996 rad, so neighbouring particles spread apart in longitude.
        val golden = (3 - sqrt(5.0)) * PI
        // With count 0 the loop never runs, so the division by count is never reached.
        for (i in 0 until count) {
            val theta = ((i * golden) % (2 * PI)).toFloat() + (particleFrac(i, 1) - .5f) * .06f
            // Heights step evenly from near 1 to near -1; with count 4, i=0 gives 0.75 before
            // jitter. Clamping stops jitter from pushing asin outside its domain, which would give
            // NaN.
            val yy = (1 - (i + 0.5f) * 2 / count + (particleFrac(i, 2) - .5f) * .01f).coerceIn(-1f, 1f)
            val latRad = kotlin.math.asin(yy)
            // atan2 folds the jittered theta back into the range -π to π.
            val lonRad = atan2(sin(theta).toFloat(), cos(theta).toFloat())
            lat[i] = latRad
            lon[i] = lonRad
            val r = cos(latRad)
            x[i] = r * sin(lonRad)
            y[i] = sin(latRad)
            z[i] = r * cos(lonRad)
            big[i] = particleFrac(i, 3) > .82f
        }
    }
}

/**
 * A fixed pseudo-random fraction in 0..1 for particle [i] and stream [salt]: the same index and
 * salt always give the same value, so the field looks identical on every draw.
 */
internal fun particleFrac(i: Int, salt: Int): Float {
    var h = i * 374_761_393 + salt * 668_265_263
    h = (h xor (h ushr 13)) * 1_274_126_177
    h = h xor (h ushr 16)
    return (h and 0xFFFFFF) / 16_777_216f
}
