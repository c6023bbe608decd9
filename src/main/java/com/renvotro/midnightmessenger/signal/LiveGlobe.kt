package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvotro.midnightmessenger.ui.LoftColors
import kotlin.math.acos
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

// ── particle budget ──────────────────────────────────────────────────────

private const val MIN_PARTICLES = 380
private const val DEG = 0.017453292f
private const val TAU = 6.2831855f
private const val TILT = 0.32f
const val GLOBE_HOPS = 5
private fun Color.rgbTriple() = Triple((red * 255).roundToInt(), (green * 255).roundToInt(), (blue * 255).roundToInt())

private val ONLINE_RGB = LoftColors.online.rgbTriple()
private val OFFLINE_RGB = LoftColors.offline.rgbTriple()
private val OURS_RGB = LoftColors.ours.rgbTriple()
private val OURS_RING_RGB = LoftColors.oursRing.rgbTriple()
private val FAMILY_RGB = arrayOf(Triple(232, 211, 164), Triple(201, 164, 92))
/** Alpha for each band, lightest first. */
private val BAND_ALPHA = floatArrayOf(0.22f, 0.45f, 0.80f)

private const val NIGHT_SAMPLES = 32

val CALL_RELAYS: List<CallRelayMark> = emptyList()

// ── journey colours ──────────────────────────────────────────────────────

/** One colour per journey leg. */
private val JOURNEY_COLOURS get() = listOf(
    stage(0xFFE8D3A4L), stage(0xFFD98A80L), stage(0xFFC9A45CL),
    stage(0xFF9DB487L), stage(0xFFF2C9C2L), stage(0xFFDCC28CL),
)

/** Same colour as the first journey leg. */
val GLOBE_AI_VIOLET get() = stage(0xFFE8D3A4L)

// ── colour + vector math ─────────────────────────────────────────────────

private fun rgba(c: Triple<Int, Int, Int>, a: Float): Color =
    stage(c.first, c.second, c.third, (a.coerceIn(0f, 1f) * 255).toInt())


/** lat/lon (deg) → unit vector on the sphere. */
fun unitVector(latDeg: Float, lonDeg: Float): FloatArray {
    val phi = latDeg * DEG
    val lam = lonDeg * DEG
    // Latitude 0, longitude 0 maps to (0, 0, 1), with y pointing toward the north pole.
    return floatArrayOf(
        kotlin.math.cos(phi) * kotlin.math.sin(lam),
        kotlin.math.sin(phi),
        kotlin.math.cos(phi) * kotlin.math.cos(lam),
    )
}

internal fun dot3(a: FloatArray, b: FloatArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

/** FNV-1a 32-bit hash, accumulated in a Long and masked to 32 bits. */
fun fnv(text: String): Long {
    var h = 2166136261L
    for (i in text.indices) {
        // Masking to 32 bits every step keeps h below 2^32, so multiplying by the 24-bit prime
        // cannot overflow the Long.
        h = (h xor text[i].code.toLong()) * 16777619L and 0xffffffffL
    }
    return h
}

// ── globe placement ──────────────────────────────────────────────────────

fun placeCells(cells: List<GlobeCell>, land: FloatArray?): Map<String, FloatArray> {
    val positions = HashMap<String, FloatArray>()
    val claimed = ArrayList<FloatArray>()
    if (land == null || land.isEmpty()) {
        for (c in cells) positions[c.id] = unitVector(c.lat, c.lon)
        return positions
    }

    val coords = ArrayList<FloatArray>()
    // The array holds lat, lon pairs, and an odd trailing value is ignored.
    val landCount = land.size / 2
    for (i in 0 until landCount) {
        val lat = land[i * 2]
        if (lat > -46f && lat < 66f) coords.add(unitVector(lat, land[i * 2 + 1]))
    }
    if (coords.isEmpty()) {
        for (c in cells) positions[c.id] = unitVector(c.lat, c.lon)
        return positions
    }

    // Target spacing between cells shrinks as more cells share the land.
    val spreads = (64f / sqrt(max(cells.size, 1).toFloat())).coerceIn(4f, 26f)
    // A dot product below this cosine means the two points are more than spreads degrees apart.
    val minGap = kotlin.math.cos(spreads * DEG)

    /** Tries up to 80 seeded random candidates; returns the first whose closest
     * [claimed] vector has a dot product below [minGap], else the candidate whose
     * closest claimed vector was farthest away. */
    fun pick(cell: GlobeCell, coords: List<FloatArray>, minGap: Float): FloatArray {
        // Seeding from the cell id means the same cells and land always give the same placement.
        val rng = Lcg(fnv("ms-globe:" + cell.id))
        var best = coords[0]
        var bestGap = Float.NEGATIVE_INFINITY
        for (i in 0 until 80) {
            // The clamp keeps the index in range even if next() returns 1 or more.
            val pick = coords[(rng.next() * coords.size).toInt().coerceIn(0, coords.size - 1)]
            // Starting at -1 means an empty claimed list accepts the first candidate, since every
            // minGap here is a positive cosine.
            var nearestClaim = -1f
            for (cl in claimed) nearestClaim = max(nearestClaim, dot3(cl, pick))
            if (nearestClaim < minGap) return pick
            // The gap is stored as the negated dot product, so a larger value means a candidate
            // farther from its nearest claimed point.
            if (-nearestClaim > bestGap) { bestGap = -nearestClaim; best = pick }
        }
        return best
    }

    // Declared cells first: each snaps to a land point within 10° of its own
    // location if there is one, otherwise keeps its exact location.
    val protects = cells.filter { it.declared }.sortedBy { fnv(it.id) }
    for (c in protects) {
        var v = unitVector(c.lat, c.lon)
        val nearCities: List<FloatArray> = coords.filter { dot3(it, v) > kotlin.math.cos(10f * DEG) }
        if (nearCities.isNotEmpty()) v = pick(c, nearCities, kotlin.math.cos(2.5f * DEG))
        positions[c.id] = v
        claimed.add(v)
    }

    // Remaining cells go anywhere on land, kept apart from those already placed.
    val normals = cells.filter { !positions.containsKey(it.id) }.sortedBy { fnv(it.id) }
    for (c in normals) {
        val v = pick(c, coords, minGap)
        positions[c.id] = v
        claimed.add(v)
    }
    return positions
}

// ── journey pacing ───────────────────────────────────────────────────────

fun journeyInterval(traffic: Int?): Float {
    if (traffic == null) return 2.4f
    if (traffic <= 0) return 6f
    // For example, traffic 9 gives 3.2 - 1 × 0.8 = 2.4, and traffic 999 gives 0.8, which is raised
    // to the 1.4 floor.
    return max(1.4f, 3.2f - log10(traffic.toFloat() + 1f) * 0.8f)
}

// ── sizing ───────────────────────────────────────────────────────────────

/** Globe height for a given card width, kept between 360dp and 620dp. */
fun globeHeight(width: Dp): Dp = (width * 0.95f).coerceIn(360.dp, 620.dp)

/** True when the width is at least 680dp. */
fun globeWide(width: Dp): Boolean = width >= 680.dp

// ── small shared helpers ─────────────────────────────────────────────────

/** Spherical linear interpolation between two unit vectors, written into [out]. */
private fun slerp(a: FloatArray, b: FloatArray, t: Float, out: FloatArray): FloatArray {
    // Float rounding can push the dot product just past ±1, which would make acos return NaN.
    val om = acos(dot3(a, b).coerceIn(-1f, 1f))
    // Near-identical vectors would make sin(om) close to zero, so a is copied instead of dividing.
    if (om < 1e-4f) { out[0] = a[0]; out[1] = a[1]; out[2] = a[2]; return out }
    val so = sin(om)
    val wa = sin((1 - t) * om) / so
    val wb = sin(t * om) / so
    out[0] = a[0] * wa + b[0] * wb
    out[1] = a[1] * wa + b[1] * wb
    out[2] = a[2] * wa + b[2] * wb
    return out
}

/** Offsets a unit vector by [deg] degrees in a random direction, then re-normalizes it. */
private fun nudge(v: FloatArray, rng: Lcg, deg: Float = 5f): FloatArray {
    val rx = rng.next() - 0.5f; val ry = rng.next() - 0.5f; val rz = rng.next() - 0.5f
    // The floor avoids dividing by zero when all three draws land on 0.5.
    val mag = kotlin.math.hypot(kotlin.math.hypot(rx, ry), rz).coerceAtLeast(1e-6f)
    val d = deg * DEG
    var x = v[0] + (rx / mag) * d
    var y = v[1] + (ry / mag) * d
    var z = v[2] + (rz / mag) * d
    val m = kotlin.math.hypot(kotlin.math.hypot(x, y), z)
    x /= m; y /= m; z /= m
    return floatArrayOf(x, y, z)
}

private fun monoStyle(colour: Color, size: Float, bold: Boolean = true) = TextStyle(
    color = colour, fontSize = size.sp,
    fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
    fontFamily = FontFamily.Monospace,
)
