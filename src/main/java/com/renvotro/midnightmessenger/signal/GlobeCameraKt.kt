package com.renvotro.midnightmessenger.signal

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

const val GLOBE_ZOOM_MIN = 1.0f

const val GLOBE_ZOOM_MAX = 2.6f

/**
 * Both these zooms lie inside GLOBE_ZOOM_MIN..GLOBE_ZOOM_MAX, so the zoom clamps leave them
 * unchanged.
 */
const val GLOBE_ZOOM_CELL = 1.8f

const val GLOBE_ZOOM_HOTSPOT = 2.2f

/** Friction decays fling speed per second (speed *= exp(-friction * dt)). Higher = stops sooner. */
const val GLOBE_FRICTION = 2.4f

/** Below this angular speed (rad/s) a fling snaps to rest. */
const val GLOBE_STOP_SPEED = 0.03f

/** Speeds are clamped here (rad/s). */
const val GLOBE_MAX_SPEED = 6.0f

/** Stillness (seconds) after which the ambient idle spin resumes. */
const val GLOBE_IDLE_RESUME = 4.0f

/** Seconds over which the idle spin ramps back in. */
const val GLOBE_SPIN_FADE = 1.5f

/** Pitch clamp (radians). */
const val GLOBE_PITCH_LIMIT = 1.2f

/**
 * Camera yaw (radians) that turns a world direction (x, z) to face the viewer. The globe
 * rotates the camera by -yaw, so a world point at angle θ lands at θ + yaw; centring θ means
 * yaw = -θ.
 */
fun yawToFace(x: Float, z: Float): Float = -atan2(x, z)

/** Pitch (radians) that lifts a world point's latitude onto the screen centre, clamped safely. */
fun pitchToFace(x: Float, y: Float, z: Float): Float =
    atan2(y, hypot(x.toDouble(), z.toDouble()).toFloat())
        .coerceIn(-GLOBE_PITCH_LIMIT, GLOBE_PITCH_LIMIT)

/**
 * Fly duration (seconds) for an angular distance, clamped to 0.6..1.4.
 */
fun flyDuration(angle: Float): Float =
    (0.6f + abs(angle) * 0.28f).coerceIn(0.6f, 1.4f)

/**
 * Router for pointer gestures on the globe: what a gesture does depends on whether it hit a
 * cell, a cluster or the page control, and on whether the globe is shown compact.
 */
fun globeAction(gesture: GlobeGesture, cell: Boolean, cluster: Boolean, page: Boolean, compact: Boolean): GlobeAction {
    // Compact globe: a tap opens it, every other gesture does nothing.
    if (compact) return if (gesture == GlobeGesture.TAP) GlobeAction.OPEN else GlobeAction.NONE
    // Order matters: on a tap the page control wins over a cluster, and a cluster wins over a
    // cell.
    return when (gesture) {
        GlobeGesture.TAP -> when {
            page -> GlobeAction.PAGE
            cluster -> GlobeAction.TOGGLE_HOTSPOT
            cell -> GlobeAction.SELECT_CELL
            else -> GlobeAction.FOLD
        }
        GlobeGesture.DOUBLE_TAP -> when {
            cluster -> GlobeAction.FLY_HOTSPOT
            cell -> GlobeAction.FLY_CELL
            page -> GlobeAction.NONE
            else -> GlobeAction.RESET_ZOOM
        }
        // On a cell or cluster a long press bubbles up to the caller; elsewhere it does nothing.
        GlobeGesture.LONG_PRESS -> if (cell || cluster) GlobeAction.BUBBLE else GlobeAction.NONE
    }
}

/**
 * Subsolar point (latitude, longitude in degrees) from a low-precision solar position: the
 * latitude is the sun's declination, the longitude is its right ascension minus Greenwich
 * sidereal time, wrapped into [-180, 180).
 */
fun subsolarPoint(epochMs: Long): Pair<Double, Double> {
    // Unix milliseconds to Julian date; 2,440,587.5 is the Julian date of the Unix epoch, and
    // 2,451,545.0 is J2000.0.
    val jd = epochMs / 86_400_000.0 + 2_440_587.5
    val days = jd - 2_451_545.0
    val meanLongitude = (280.46 + 0.9856474 * days).mod(360.0)
    val meanAnomaly = (357.528 + 0.9856003 * days).mod(360.0) * (PI / 180)
    val longitude = (meanLongitude + 1.915 * sin(meanAnomaly) + 0.02 * sin(2 * meanAnomaly)) * (PI / 180)
    val obliquity = (23.439 - 0.0000004 * days) * (PI / 180)
    val declination = asin(sin(obliquity) * sin(longitude))
    // Right ascension, quadrant-safe via atan2.
    val subsolarAngle = atan2(cos(obliquity) * sin(longitude), cos(longitude))
    // Subtracting Greenwich mean sidereal time (degrees) turns right ascension into a longitude.
    var subsolarLon = subsolarAngle / (PI / 180) - (280.46061837 + 360.98564736629 * days).mod(360.0)
    // Kotlin's mod gives a non-negative result here, so the value lands in [0, 360) before the
    // shift to [-180, 180).
    subsolarLon = subsolarLon.mod(360.0)
    if (subsolarLon >= 180.0) subsolarLon -= 360.0
    return declination / (PI / 180) to subsolarLon
}

/**
 * True when geographic (lat, lon) is on the sunlit hemisphere. The dark side is exactly
 * the surface facing away from the subsolar point, so this is one dot product.
 */
fun isDaylight(lat: Double, lon: Double, epochMs: Long): Boolean {
    val (dec, sunLon) = subsolarPoint(epochMs)
    val latR = lat * (PI / 180)
    val decR = dec * (PI / 180)
    // This is the cosine of the angular distance to the subsolar point; points exactly on the
    // terminator count as dark.
    return sin(latR) * sin(decR) + cos(latR) * cos(decR) * cos((lon - sunLon) * (PI / 180)) > 0.0
}

/**
 * Position reading for a place: latitude and longitude in whole degrees, with N/S and E/W.
 * The hemisphere letter is left out on the equator, the prime meridian and at 180°.
 */
fun skyCoordinates(lat: Double, lon: Double): String {
    // rint rounds halves to even, so 0.5 shows as 0 and 2.5 as 2; the % 360 turns a rounded 360
    // into 0.
    val la = Math.rint(abs(lat)).toInt()
    val lo = Math.rint(abs(lon)).toInt() % 360
    // Letters follow the sign of the raw value: -33.9, 151.2 reads "34°S 151°E".
    val laTag = when { la == 0 -> ""; lat > 0 -> "N"; else -> "S" }
    val loTag = when { lo == 0 || lo == 180 -> ""; lon > 0 -> "E"; else -> "W" }
    return "${la}°$laTag $lo°$loTag"
}

/**
 * Outline of the night side of the unit disc for the sun direction (sx, sy, sz). Fills `out`
 * with interleaved (x, y) points: first the projected terminator half-ellipse, then the limb
 * arc back to its start, and returns the number of points. When the sun lies on the view axis
 * it returns 0 if the sun faces the viewer (no night visible) and -1 if it is behind (whole
 * disc dark).
 */
fun nightOutline(sx: Float, sy: Float, sz: Float, out: FloatArray, samples: Int = 32): Int {
    // out needs at least 4 * samples floats and samples must be at least 2; 32 samples fill 128
    // floats and return 64.
    val d = hypot(sx.toDouble(), sy.toDouble()).toFloat()
    if (d < 1e-4f) return if (sz >= 0f) 0 else -1
    // u: the terminator's axis in the screen plane; v: its projected minor axis on the dark side.
    val ux = -sy / d
    val uy = sx / d
    // v has length |sz| and points away from the sun's screen projection when sz > 0.
    val vx = -sz * sx / d
    val vy = -sz * sy / d
    var n = 0
    for (i in 0 until samples) {
        val a = Math.PI.toFloat() * i / (samples - 1)
        val c = cos(a)
        val s = sin(a)
        out[n++] = c * ux + s * vx
        out[n++] = c * uy + s * vy
    }
    val du = atan2(uy.toDouble(), ux.toDouble()).toFloat()
    for (i in 0 until samples) {
        // Runs from du + PI back to du through the side facing away from the sun, which closes the
        // outline.
        val a = du + Math.PI.toFloat() - Math.PI.toFloat() * i / (samples - 1)
        out[n++] = cos(a)
        out[n++] = sin(a)
    }
    return samples * 2
}

/**
 * Whether the front surface point of the unit sphere at screen position (x, y) is on the dark
 * side; its depth is sqrt(1 - x*x - y*y).
 */
fun isNight(x: Float, y: Float, sx: Float, sy: Float, sz: Float): Boolean =
    x * sx + y * sy + sqrt(max(0f, 1f - x * x - y * y).toDouble()).toFloat() * sz < 0f

/**
 * Deterministic star backdrop. Each entry is FOUR floats `(nx, ny, intensity, colour index)`:
 * an encoded position, an intensity in 0.6..1.6 and a colour index in 0..5.
 */
fun starField(count: Int, seed: Long = 20261010L): FloatArray {
    val s = FloatArray(count * 4)
    // A zero seed is swapped for 1, so seeds 0 and 1 give the same field.
    var x = if (seed == 0L) 1L else seed
    // Numerical-Recipes LCG, 32-bit masked.
    fun next(): Float {
        x = (x * 1664525L + 1013904223L) and 0xFFFFFFFFL
        // x / 2^32 is below 1, but the Float conversion can round it up to 1.0f.
        return (x / 4294967296.0).toFloat()
    }
    repeat(count) {
        val i = it * 4
        s[i] = next()                                        // nx (surface encoded)
        s[i + 1] = next()                                    // ny (surface encoded)
        val r = next()
        s[i + 2] = 0.6f + r * r * 1.0f                       // intensity, squared -> faint majority
        // coerceIn catches that 1.0f case, which would otherwise give index 6.
        s[i + 3] = (next() * 6).toInt().coerceIn(0, 5).toFloat() // colour index 0..5
    }
    return s
}

/**
 * Per-group twinkle: returns an alpha multiplier around `mid`, drifting by `amp`. Each group
 * has its own rate and phase, so groups don't pulse in sync; [reduced] pins it to a steady
 * 0.75 for reduce-motion.
 */
fun twinkle(group: Int, t: Float, reduced: Boolean): Float = if (reduced) 0.75f else {
    val mid = 0.675f
    val amp = 0.325f
    // The output stays within 0.35..1.0; group 0 runs at 0.7 rad/s and group 3 at 1.39.
    val factor = 0.7f + 0.23f * group
    val phase = group * 1.7f
    mid + amp * sin(t * factor + phase)
}

/** Smooth cubic ease-in-out. */
internal fun easeInOut(k: Float): Float = if (k < 0.5f) 4f * k * k * k else 1f - (-2f * k + 2f).let { it * it * it / 2f }

private const val TWO_PI = (Math.PI * 2.0).toFloat()

/** Wrap an angle into (-PI, PI] so yaw deltas always take the short way round. */
fun wrapAngle(a: Float): Float {
    // % keeps the sign of a, so r is in (-2PI, 2PI) before the shifts; 4.0 becomes -2.28 and -PI
    // becomes PI.
    var r = a % TWO_PI
    if (r <= -PI.toFloat()) r += TWO_PI
    if (r > PI.toFloat()) r -= TWO_PI
    return r
}
