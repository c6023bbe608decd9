package com.renvotro.midnightmessenger.signal

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

// The first-run introduction, told as a globe: dots and great-circle arcs
// slowly turning. Pure math, no Android types. Yaw is a rotation about
// the vertical (Y) axis; tilt then tips the scene toward the viewer.
object FirstIntroGlobe {

    const val TURN_SECONDS = 90f   // one full revolution
    const val TILT = 0.32f         // radians, ~18 deg
    const val DOTS = 18
    const val ARCS = 7
    const val SEED = 19795L
    /**
     * 2π rounded to Float.
     */
    private const val TWO_PI = 6.2831855f

    class Dot(
        val lat: Float,    // degrees, -60..70
        val lon: Float,    // degrees, -180..180
        val phase: Float,  // phase in [0,1)
    )

    class Projected(
        val x: Float,      // screen-right axis, [-1,1] on a unit sphere
        val y: Float,      // screen-up axis
        val z: Float,      // toward the viewer (positive = front face)
    ) {
        val visible: Boolean get() = z > 0f
    }

    // Seeded, so the layout is identical on every launch.
    fun dots(count: Int = DOTS, seed: Long = SEED): List<Dot> {
        val rng = Random(seed)
        return List(count) {
            Dot(
                lat = -60f + rng.nextFloat() * 130f,
                lon = -180f + rng.nextFloat() * 360f,
                phase = rng.nextFloat(),
            )
        }
    }

    // Distinct dot pairs, picked in at most 1000 tries. Seeded so the arcs
    // are the same every run.
    fun arcs(dotCount: Int, count: Int = ARCS, seed: Long = SEED + 1): List<Pair<Int, Int>> {
        if (dotCount < 2) return emptyList()
        val rng = Random(seed)
        val picked = mutableSetOf<Pair<Int, Int>>()
        // For 18 dots this is 153 pairs. Capping count here keeps the loop from chasing more pairs
        // than exist.
        val maxPairs = dotCount * (dotCount - 1) / 2
        var tries = 0
        while (picked.size < count.coerceAtMost(maxPairs) && tries < 1000) {
            tries++
            val a = rng.nextInt(dotCount)
            val b = rng.nextInt(dotCount)
            // Stored as (smaller, larger), so (5,3) and (3,5) count as the same pair. The 1000-try
            // cap can leave fewer than count.
            if (a != b) picked += (if (a < b) a to b else b to a)
        }
        return picked.toList()
    }

    // Wave tied to the turn period: with whole cycles it lines up with
    // the rotation at every full turn.
    fun loopWave(elapsedSeconds: Float, cycles: Int, offset: Float = 0f): Float {
        val u = elapsedSeconds / TURN_SECONDS
        // At 90 s with cycles = 2 the angle is 4π + offset, the same value as at 0 s.
        return sin(TWO_PI * u * cycles + offset)
    }

    /**
     * For example, 45 s gives yaw π and 90 s wraps back to 0.
     */
    fun yawAt(elapsedSeconds: Float): Float =
        wrap((elapsedSeconds / TURN_SECONDS) * TWO_PI)

    // lat, lon -> unit sphere: y up, x right of screen, z toward viewer
    // at zero yaw and zero tilt.
    fun unitVector(latDeg: Float, lonDeg: Float): FloatArray {
        val lat = latDeg * PI.toFloat() / 180f
        val lon = lonDeg * PI.toFloat() / 180f
        val clat = cos(lat)
        return floatArrayOf(
            clat * sin(lon),
            sin(lat),
            clat * cos(lon),
        )
    }

    fun project(latDeg: Float, lonDeg: Float, yaw: Float, tilt: Float): Projected =
        rotate(unitVector(latDeg, lonDeg), yaw, tilt)

    fun rotate(v: FloatArray, yaw: Float, tilt: Float): Projected {
        val cy = cos(yaw); val sy = sin(yaw)
        // Rotation about Y by yaw, then about X by tilt.
        val x1 = v[0] * cy + v[2] * sy
        val z1 = v[2] * cy - v[0] * sy
        val ct = cos(tilt); val st = sin(tilt)
        val y1 = v[1] * ct - z1 * st
        val z2 = v[1] * st + z1 * ct
        return Projected(x1, y1, z2)
    }

    // Great-circle path between two unit vectors, slerped and given a
    // gentle radial bow so the arcs read as arcs, not chords. Returns
    // world-space points in the same Y-up frame as unitVector.
    fun arcPoints(a: FloatArray, b: FloatArray, steps: Int = 32): List<FloatArray> {
        var dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
        // Float rounding can push the dot product slightly past ±1, and acos would then return
        // NaN.
        dot = dot.coerceIn(-1f, 1f)
        val theta = acos(dot)
        val sinT = sin(theta)
        val points = ArrayList<FloatArray>(steps + 1)
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            // When sinT is near 0 the points are the same or opposite. Linear weights avoid
            // dividing by about 0.
            val wa = if (abs(sinT) < 1e-4f) 1f - t else sin((1f - t) * theta) / sinT
            val wb = if (abs(sinT) < 1e-4f) t else sin(t * theta) / sinT
            var x = a[0] * wa + b[0] * wb
            var y = a[1] * wa + b[1] * wb
            var z = a[2] * wa + b[2] * wb
            // Renormalise onto the unit sphere. The floor stops a divide by zero when the blend
            // cancels out.
            val len = sqrt(x * x + y * y + z * z).coerceAtLeast(1e-4f)
            x /= len; y /= len; z /= len
            // The bow is 1 at both ends and peaks mid-arc. The peak is 1.05 for touching points
            // and 1.15 for opposite ones, for example 1.1 at 90°.
            val bow = 1f + (0.05f + 0.1f * (theta / PI.toFloat())) * sin(t * PI.toFloat())
            points += floatArrayOf(x * bow, y * bow, z * bow)
        }
        return points
    }

    fun wrap(angle: Float): Float {
        val twoPi = (PI * 2.0).toFloat()
        // Kotlin % keeps the sign of the dividend, so a negative angle needs one 2π added.
        var a = angle % twoPi
        if (a < 0f) a += twoPi
        return a
    }
}
