/*
 * Renders an animated globe of network cells onto a Compose DrawScope. It draws a starfield and a
 * shaded sphere with grid, coastlines and a day-night terminator. Over that come a drifting
 * particle cloud, links and travelling message journeys between screen-space clusters of cells,
 * and then cell marks, labels, a fan or paged panel for the selected cluster and an info bubble.
 * placeCells turns cell ids into repeatable unit vectors on land first. drawGlobe then projects
 * those vectors each frame through one yaw-then-pitch rotation, shared by project, the grid, arcs,
 * the sun and particles. drawGlobe also mutates the GlobeMotion it is given and rebuilds the
 * GlobeHits that hitAt later reads to resolve taps.
 */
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
import android.graphics.Paint
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.SealColors
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.min

// ── particle budget ──────────────────────────────────────────────────────

private const val MIN_PARTICLES = 380
/**
 * Degrees-to-radians factor (pi/180). Every latitude and longitude given in degrees is multiplied
 * by it before sin or cos.
 */
private const val DEG = 0.017453292f
private const val TAU = 6.2831855f
private const val TILT = 0.32f
const val GLOBE_HOPS = 5
/**
 * Converts 0..1 colour channels to 0..255 integers by rounding. For example, a channel of 0.5
 * gives 127.5, which rounds to 128.
 */
private fun Color.rgbTriple() = Triple((red * 255).roundToInt(), (green * 255).roundToInt(), (blue * 255).roundToInt())

/**
 * Cell tones as RGB triples. tone() returns these same values, and drawOrb compares its result
 * against OFFLINE_RGB by value to swap in the online tone.
 */
private val ONLINE_RGB = LoftColors.online.rgbTriple()
private val OFFLINE_RGB = LoftColors.offline.rgbTriple()
private val OURS_RGB = LoftColors.ours.rgbTriple()
private val OURS_RING_RGB = LoftColors.oursRing.rgbTriple()
/**
 * Two particle families. A particle's bucket is family × 3 + depth band, and bucket / 3 indexes
 * this array.
 */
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
    // With this axis layout, lat 0 and lon 0 give (0, 0, 1), which faces the viewer when yaw and
    // pitch are zero. Lat 90 gives (0, 1, 0), and lon 90 on the equator gives (1, 0, 0).
    val phi = latDeg * DEG
    val lam = lonDeg * DEG
    return floatArrayOf(
        kotlin.math.cos(phi) * kotlin.math.sin(lam),
        kotlin.math.sin(phi),
        kotlin.math.cos(phi) * kotlin.math.cos(lam),
    )
}

/**
 * For unit vectors this is the cosine of the angle between them, so callers test closeness against
 * cos(angle) rather than the angle itself. A larger dot means a smaller angle.
 */
internal fun dot3(a: FloatArray, b: FloatArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

/** FNV-1a 32-bit hash, accumulated in a Long and masked to 32 bits. */
fun fnv(text: String): Long {
    // Each step multiplies a value below 2^32 by a prime below 2^25, so the product stays under
    // 2^57. The Long therefore never overflows before the 32-bit mask is applied.
    var h = 2166136261L
    for (i in text.indices) {
        h = (h xor text[i].code.toLong()) * 16777619L and 0xffffffffL
    }
    return h
}

// ── globe placement ──────────────────────────────────────────────────────

fun placeCells(cells: List<GlobeCell>, land: FloatArray?): Map<String, FloatArray> {
    // positions is the result. claimed collects every vector handed out so far, and pick reads it
    // to keep later cells away from earlier ones.
    val positions = HashMap<String, FloatArray>()
    val claimed = ArrayList<FloatArray>()
    // With no land table, each cell sits exactly at its own lat/lon. The same fallback applies
    // below when no land point survives the latitude filter.
    if (land == null || land.isEmpty()) {
        for (c in cells) positions[c.id] = unitVector(c.lat, c.lon)
        return positions
    }

    val coords = ArrayList<FloatArray>()
    // land holds flat lat, lon pairs. Only points strictly between -46° and 66° latitude become
    // candidate positions.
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
    // Worked examples of the spacing: 100 cells give 64/√100 = 6.4°. 4 cells give 32°, clamped to
    // 26°. 1000 cells give about 2°, raised to 4°. A candidate counts as clear when its dot with
    // every claimed vector is below cos(spreads).
    val minGap = kotlin.math.cos(spreads * DEG)

    /** Tries up to 80 seeded random candidates; returns the first whose closest
     * [claimed] vector has a dot product below [minGap], else the candidate whose
     * closest claimed vector was farthest away. */
    fun pick(cell: GlobeCell, coords: List<FloatArray>, minGap: Float): FloatArray {
        // The generator is seeded from the cell id, so a given id always tries the same candidate
        // sequence. The chosen point still depends on what was claimed before it.
        val rng = Lcg(fnv("ms-globe:" + cell.id))
        var best = coords[0]
        var bestGap = Float.NEGATIVE_INFINITY
        for (i in 0 until 80) {
            // The clamp keeps the index inside coords even if next() returns a value at its upper
            // end.
            val pick = coords[(rng.next() * coords.size).toInt().coerceIn(0, coords.size - 1)]
            // -1 is the smallest possible dot product. With nothing claimed yet, the first
            // candidate always passes, because minGap is a cosine of at most 26° and therefore
            // positive.
            var nearestClaim = -1f
            for (cl in claimed) nearestClaim = max(nearestClaim, dot3(cl, pick))
            if (nearestClaim < minGap) return pick
            // Lower nearest-claim dot means a wider angular gap. This keeps the most isolated
            // candidate as the fallback when all 80 tries are too close.
            if (-nearestClaim > bestGap) { bestGap = -nearestClaim; best = pick }
        }
        return best
    }

    // Declared cells first: each snaps to a land point within 10° of its own
    // location if there is one, otherwise keeps its exact location.
    val protects = cells.filter { it.declared }.sortedBy { fnv(it.id) }
    // Sorting by id hash makes the placement order independent of the input order. The same set of
    // cells therefore yields the same layout.
    for (c in protects) {
        var v = unitVector(c.lat, c.lon)
        // cos 10° is about 0.985. Only land points within 10° of the declared location qualify,
        // and among them pick spaces cells at least 2.5° apart where it can.
        val nearCities: List<FloatArray> = coords.filter { dot3(it, v) > kotlin.math.cos(10f * DEG) }
        if (nearCities.isNotEmpty()) v = pick(c, nearCities, kotlin.math.cos(2.5f * DEG))
        // A declared cell with no land within 10° keeps its exact location. It is still claimed,
        // so later cells avoid it.
        positions[c.id] = v
        claimed.add(v)
    }

    // Remaining cells go anywhere on land, kept apart from those already placed.
    val normals = cells.filter { !positions.containsKey(it.id) }.sortedBy { fnv(it.id) }
    // Cells placed in the declared pass are skipped here, because the filter tests the positions
    // map by id.
    for (c in normals) {
        val v = pick(c, coords, minGap)
        positions[c.id] = v
        claimed.add(v)
    }
    return positions
}

// ── journey pacing ───────────────────────────────────────────────────────

fun journeyInterval(traffic: Int?): Float {
    // Null traffic gives a fixed 2.4 s gap, and zero or negative traffic slows journeys to one
    // every 6 s.
    if (traffic == null) return 2.4f
    if (traffic <= 0) return 6f
    // Worked examples: traffic 9 gives 3.2 − 1 × 0.8 = 2.4 s. Traffic 99 gives 3.2 − 2 × 0.8 = 1.6
    // s. From about 999 upward the result is held at the 1.4 s floor.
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
    // om is the angle between the vectors. When they nearly coincide, sin(om) approaches zero, so
    // a is copied instead of dividing by it.
    val om = acos(dot3(a, b).coerceIn(-1f, 1f))
    if (om < 1e-4f) { out[0] = a[0]; out[1] = a[1]; out[2] = a[2]; return out }
    val so = sin(om)
    // t = 0 gives weights (1, 0), returning a, and t = 1 gives (0, 1), returning b. Intermediate t
    // moves at constant angular speed.
    val wa = sin((1 - t) * om) / so
    val wb = sin(t * om) / so
    out[0] = a[0] * wa + b[0] * wb
    out[1] = a[1] * wa + b[1] * wb
    out[2] = a[2] * wa + b[2] * wb
    return out
}

/** Offsets a unit vector by [deg] degrees in a random direction, then re-normalizes it. */
private fun nudge(v: FloatArray, rng: Lcg, deg: Float = 5f): FloatArray {
    // Builds a direction from three draws centred on zero and normalises it. The magnitude is
    // floored at 1e-6 so an all-zero draw cannot divide by zero.
    val rx = rng.next() - 0.5f; val ry = rng.next() - 0.5f; val rz = rng.next() - 0.5f
    val mag = kotlin.math.hypot(kotlin.math.hypot(rx, ry), rz).coerceAtLeast(1e-6f)
    val d = deg * DEG
    var x = v[0] + (rx / mag) * d
    var y = v[1] + (ry / mag) * d
    var z = v[2] + (rz / mag) * d
    // Renormalises the shifted point back onto the unit sphere. The result is a new array, and v
    // itself is left unchanged.
    val m = kotlin.math.hypot(kotlin.math.hypot(x, y), z)
    x /= m; y /= m; z /= m
    return floatArrayOf(x, y, z)
}

/**
 * Every label on the globe uses this monospace style. bold selects SemiBold, and its absence
 * selects Normal.
 */
private fun monoStyle(colour: Color, size: Float, bold: Boolean = true) = TextStyle(
    color = colour, fontSize = size.sp,
    fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
    fontFamily = FontFamily.Monospace,
)

/**
 * Thin accessors and setters for Compose state holders. They read or write exactly one value
 * property and add no logic.
 */
internal fun readFrame(state: MutableIntState): Int = state.intValue

/** Seconds elapsed since [startNanos] (a [System.nanoTime] stamp). */
internal fun camNow(startNanos: Long): Float = (System.nanoTime() - startNanos) / 1E9f

private fun readStartNanos(state: MutableLongState): Long = state.longValue

private fun readHitCount(state: MutableIntState): Int = state.intValue

internal fun readLastTouchNanos(state: MutableLongState): Long = state.longValue

internal fun readDragging(state: MutableState<Boolean>): Boolean = state.value

private fun writeDragging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedId(state: MutableState<String?>): String? = state.value

private fun readFocusIndex(state: MutableIntState): Int = state.intValue

internal fun readBubble(state: MutableState<GlobeBubble?>): GlobeBubble? = state.value

/**
 * Increments the hit counter by one only when animation is on. With animation off the counter is
 * left as it was.
 */
internal fun bump(animate: Boolean, hitCountState: MutableIntState) {
    if (animate) {
        setHitCount(hitCountState, readHitCount(hitCountState) + 1)
    }
}

/**
 * Resolves a tap against the hit lists drawGlobe rebuilt on its last frame. It returns null when
 * nothing lies under or near the tap.
 */
private fun hitAt(
    hits: GlobeHits,
    selectedState: MutableState<String?>,
    tap: Offset,
    celTap: Float,
): GlobeHit? {
    val fanArea = hits.fanArea
    // The fan's own hits are searched only when a cell or cluster is selected, fanArea has been
    // set and it contains the tap. Any other tap is matched against the globe's main hits.
    val candidates = if (readSelectedId(selectedState) != null && fanArea != null && fanArea(tap)) {
        hits.fan
    } else {
        hits.hits
    }
    // Rectangle hits win outright, and the first in list order is taken. This is how chips and
    // panel headers take priority over point hits.
    val direct = candidates.firstOrNull { it.rect?.contains(tap) == true }
    if (direct != null) return direct
    // Hits without a rectangle are matched by the nearest point within the tap radius.
    return candidates
        .filter { it.rect == null }
        .minByOrNull { (it.at - tap).getDistance() }
        ?.takeIf { (it.at - tap).getDistance() <= celTap }
}

/**
 * Flies the camera to a cell's fanned-out position and keeps the current zoom argument.
 */
private fun flyTo(
    camera: GlobeCamera,
    animate: Boolean,
    onHaptic: (AppHaptic) -> Unit,
    fanPositionsState: State<Map<String, FloatArray>>,
    startNanos: Long,
    hitCountState: MutableIntState,
    id: String,
    zoom: Float,
) {
    // An id missing from the fan positions makes this a silent no-op: no camera move, no haptic
    // and no counter bump.
    val fan = readFanPositions(fanPositionsState)[id] ?: return
    val (dx, dy, dz) = fan
    camera.flyToPoint(dx, dy, dz, zoom, camNow(startNanos), animate)
    // The haptic fires only when animating and the first camera step reports true.
    if (animate && camera.step(camNow(startNanos), 0f)) onHaptic(AppHaptic.SELECT)
    bump(animate, hitCountState)
}

/**
 * Draws one frame of the globe from back to front: stars, sphere, grid, coast, sunlight and night,
 * particles, links, journeys, cells, labels, fan and bubble. Along the way it records tap targets
 * in tap and updates motion's timers and buffers.
 */
private fun drawGlobe(
    exact: Boolean, motion: GlobeMotion,
    full: Boolean, cam: GlobeCamera, internetCluster: Int?, land: LiveGlobeLand.Data?,
    cells: List<GlobeCell>, clusterCenters: Map<String, FloatArray>, uuidStyle: Boolean,
    links: List<GlobeLink>, tap: GlobeHits, hoverSeed: String?, measurer: TextMeasurer, words: GlobeWords,
    sat: ArrayList<Any>,
    pulse: MutableIntState, epochMs: MutableLongState, frameMs: MutableLongState,
    paint: Paint, preview: GlobePreview?, selectedSeed: MutableState<String?>,
    meta: Paint, frame: MutableIntState, bubble: MutableState<GlobeBubble?>,
    scope: DrawScope
) {
    // Int.MIN_VALUE in pulse skips the whole frame, so nothing is drawn and no motion state is
    // touched.
    if (pulse.intValue == Int.MIN_VALUE) return
    // Exact mode freezes time at 12 s so every exact frame is identical. A negative epoch means
    // the clock has not started, and time reads as 0.
    val t = if (exact) 12f else if (epochMs.longValue < 0L) 0f else (frameMs.longValue - epochMs.longValue) / 1000f
    // dt is clamped to 0..0.05 s. A frame arriving 2 s after the last one therefore advances
    // particles and shield easing by only 0.05 s.
    val dt = if (exact) 0f else (t - motion.lastT).coerceIn(0f, 0.05f)
    motion.lastT = t

    val w = scope.size.width
    val h = scope.size.height
    // The wide layout only applies in card mode. Full mode never counts as wide.
    val wide = !full && globeWide(with(scope) { w.toDp() })
    // Card mode reserves a 40dp band at the top, so the sphere centre sits halfway down the
    // remaining height.
    val top = if (full) 0f else scope.run { 40.dp.toPx() }
    val cx = w / 2f
    val cy = (h + top) / 2f
    val zoom = if (full) 1f else cam.zoom
    // Slow breathing of the sphere radius.
    val breath = if (exact) 0f else sin(t * 0.6f) * 0.006f
    // Worked example in card mode at w = 1000, h = 800, top = 100 and zoom 1: the radius is
    // min(450, 700 × 0.49 = 343) = 343, times the breathing factor of up to ±0.6%.
    val r = (if (full) minOf(w, h) * 0.40f else minOf(w * 0.45f, (h - top) * 0.49f)) * (1f + breath) * zoom
    motion.lastR = r

    // View rotation: yaw spins around y, pitch tilts around x.
    val cosY = cos(cam.yaw)
    val sinY = sin(cam.yaw)
    val cosP = cos(cam.pitch)
    val sinP = sin(cam.pitch)

    // particleP is a scratch buffer. project writes into it by default, so each call overwrites
    // what the previous call returned there.
    val particleP = FloatArray(3)
    val pointPx = scope.run { 1.dp.toPx() }
    val journeyGap = journeyInterval(internetCluster)
    val center = Offset(cx, cy)
    // Stars are skipped entirely on the paper stage.
    if (!LoftStage.paper) {
        val stars = motion.stars
        // Each star takes four floats: x and y as fractions of the canvas, a third value not read
        // here, and a twinkle bucket from 0 to 5 stored as a float.
        val starCount = stars.size / 4
        // Twinkle: six phase buckets, one point call per bucket.
        motion.starCounts.fill(0)
        for (q in 0 until starCount) {
            val sx = stars[q * 4] * w
            val sy = stars[q * 4 + 1] * h
            // keep stars off the globe
            val dx = sx - cx; val dy = sy - cy
            // 1.05 r² corresponds to a radius of about 1.025 r, so stars stop just outside the
            // limb rather than at it.
            if (dx * dx + dy * dy < r * r * 1.05f) continue
            val bucket = stars[q * 4 + 3].toInt()
            val n = motion.starCounts[bucket]
            motion.starBuffers[bucket][n * 2] = sx
            motion.starBuffers[bucket][n * 2 + 1] = sy
            motion.starCounts[bucket] = n + 1
        }
        val nc = scope.drawContext.canvas.nativeCanvas
        // Buckets 0 and 1 are the bright stars, with alpha up to 230 and a 1.9dp point. The other
        // four peak at 150 with a 1.2dp point.
        for (bk in 0 until 6) {
            if (motion.starCounts[bk] == 0) continue
            val twinkle = twinkle(bk, t, exact)
            paint.color = android.graphics.Color.argb(
                (twinkle * (if (bk < 2) 230 else 150)).toInt(), 205, 222, 255)
            paint.strokeWidth = (if (bk < 2) 1.9f else 1.2f) * pointPx
            nc.drawPoints(motion.starBuffers[bk], 0, motion.starCounts[bk] * 2, paint)
        }
    }
    // stay runs from 0 to 1 over the 1.8 s after motion.pulseAt. It is negative before the click
    // and above 1 after. Exact mode forces -1, so no ripple is drawn.
    val stay = if (exact) -1f else (t - motion.pulseAt) / 1.8f
    // The ripple adds up to 0.25 to the halo at the click and falls linearly to 0 by the end of
    // the ripple.
    val ring = if (stay in 0f..1f) (1f - stay) * 0.25f else 0f
    val halo = (if (exact) 0f else sin(0.6f * t) * 0.04f) + 0.24f + ring
    val aura = Brush.radialGradient(
        0f to stage(46, 76, 120, (halo * 255).toInt()),
        0.72f to stage(46, 76, 120, (halo * 255).toInt()),
        0.82f to stage(46, 76, 120, (halo * 120).toInt()),
        1f to stage(46, 76, 120, 0),
        center = center, radius = r * 1.32f
    )
    // The aura reaches 1.32 r. Its inner 72% is uniform, and it fades to clear between 0.82 and 1.
    scope.drawCircle(aura, r * 1.32f, center)
    val body = Brush.radialGradient(
        0f to stage(0xFF1F3350),
        0.6f to stage(0xFF131D2C),
        1f to stage(0xFF0A0E15),
        center = Offset(cx - 0.35f * r, cy - 0.4f * r), radius = r * 1.32f
    )
    scope.drawCircle(body, r, center)

    val gridP = FloatArray(3)
    if (!full) {
        // The true flag makes gridPath draw the far hemisphere (see lineOf). This faint back grid
        // is drawn only in card mode.
        val back = gridPath(gridP, particleP, cosY, sinY, cosP, sinP, cx, r, cy, true)
        scope.drawPath(back, stage(201, 188, 156, 12), style = Stroke(pointPx * 0.7f))
    }
    val grid = gridPath(gridP, particleP, cosY, sinY, cosP, sinP, cx, r, cy, false)
    scope.drawPath(grid, stage(201, 188, 156, if (full) 26 else 34), style = Stroke(pointPx * 0.7f))
    // Coastlines, drawn only on the front hemisphere.
    val coast = land?.coast
    if (coast != null) {
        val g = Path()
        for (line in coast) {
            // Each coastline is a flat array of x, y, z triples that are already vectors on the
            // sphere.
            val n = line.size / 3
            var pen = false
            for (i in 0 until n) {
                val u = project(particleP, cosY, sinY, cosP, sinP, cx, r, cy, floatArrayOf(line[i * 3], line[i * 3 + 1], line[i * 3 + 2]), 1f, gridP)
                // Points behind the sphere lift the pen. A coastline therefore breaks at the
                // horizon instead of cutting across the disc.
                if (u[2] < 0f) pen = false else if (pen) g.lineTo(u[0], u[1]) else { g.moveTo(u[0], u[1]); pen = true }
            }
        }
        scope.drawPath(g, stage(232, 211, 164, 64), style = Stroke(pointPx * 0.8f))
    }

    // Lighting follows the real subsolar point, refreshed every 20 s.
    val utc = preview?.utcMs ?: System.currentTimeMillis()
    // abs() means a jump backwards in time also refreshes the sun, not only advancing time.
    if (abs(utc - motion.sunAt) > 20_000L) {
        val (lat, lon) = subsolarPoint(utc)
        motion.sun = unitVector(lat.toFloat(), lon.toFloat())
        motion.sunAt = utc
    }
    val sun = motion.sun
    // Applies the same yaw-then-pitch rotation as project, inlined, to the sun vector. sx0 and sy0
    // are its screen direction and sz1 is its depth toward the viewer.
    val sx0 = sun[0] * cosY + sun[2] * sinY
    val sz0 = sun[2] * cosY - sun[0] * sinY
    val sy0 = sun[1] * cosP - sz0 * sinP
    val sz1 = sz0 * cosP + sun[1] * sinP
    // The glare is drawn only when the subsolar point faces the viewer.
    if (sz1 > 0f) {
        val glare = Brush.radialGradient(
            listOf(
                stageEither(Color(237, 228, 211, 46), Color(255, 255, 255, 46)),
                stageEither(Color(237, 228, 211, 0), Color(255, 255, 255, 0)),
            ),
            center = Offset(cx + sx0 * r, cy - sy0 * r), radius = r * 1.1f
        )
        scope.drawCircle(glare, r, center)
    }
    // Negative: the whole visible disc is night; positive: outline point count.
    val nightCount = nightOutline(sx0, sy0, sz1, motion.night, 32)
    val shade = stageEither(Color(4, 4, 6, 132), Color(31, 58, 95, 41))
    // stageEither picks one of two shade colours depending on the stage.
    if (nightCount < 0) {
        scope.drawCircle(shade, r, center)
    } else if (nightCount > 0) {
        val p = motion.nightPath
        p.reset()
        // Screen y grows downward, so the outline's y is subtracted from cy.
        p.moveTo(cx + motion.night[0] * r, cy - motion.night[1] * r)
        for (i in 1 until nightCount) p.lineTo(cx + motion.night[i * 2] * r, cy - motion.night[i * 2 + 1] * r)
        p.close()
        scope.drawPath(p, shade)
        // Terminator grazing band: a warm rim hugging the shade.
        val ter = motion.edgePath
        ter.reset()
        ter.moveTo(cx + motion.night[0] * r, cy - motion.night[1] * r)
        for (i in 1 until 32) ter.lineTo(cx + motion.night[i * 2] * r, cy - motion.night[i * 2 + 1] * r)
        // zl caps the rim's growth at zoom 1.6. Zooming further no longer thickens the band.
        val zl = min(1.6f, zoom)
        // Four strokes of decreasing width (9, 18, 6 and 2dp, in draw order) layer into a soft
        // warm rim along the terminator.
        scope.drawPath(ter, stage(201, 164, 92, 22), style = Stroke(9f * pointPx * zl))
        scope.drawPath(ter, stage(201, 164, 92, 26), style = Stroke(18f * pointPx * zl))
        scope.drawPath(ter, stage(224, 178, 94, 56), style = Stroke(zl * (pointPx * 6f)))
        scope.drawPath(ter, stage(237, 228, 211, 40), style = Stroke(pointPx * 2f))
    }

    // Atmosphere: a rim tint that brightens with the click ripple.
    val rim = Brush.radialGradient(
        0f to stage(201, 188, 156, 0),
        0.80f to stage(201, 188, 156, 0),
        1f to stage(232, 211, 164, (300 * ring + 80).toInt()),
        center = center, radius = r
    )
    // The rim gradient is clear out to 80% of r and brightens toward the edge. At the click its
    // alpha rises from 80 to 155.
    scope.drawCircle(rim, r, center)

    // Cells are keyed by id. With duplicate ids, the last one wins.
    val cellById = cells.associateBy { it.id }
    val points = ArrayList<DeclutterPoint>(cells.size)
    for (cell in cells) {
        // A cell without a centre vector is neither clustered nor drawn.
        val v = clusterCenters[cell.id] ?: continue
        val u = project(particleP, cosY, sinY, cosP, sinP, cx, r, cy, v, 1f, FloatArray(3))
        // Each projected point carries screen x, y, depth and a priority built from home, shield,
        // AI hosts and online state.
        points.add(DeclutterPoint(cell.id, u[0], u[1], u[2], globePriority(cell.home, cell.shield != null, cell.aiHosts, cell.online)))
    }
    // Points close on screen merge into clusters within clusterRadiusDp, and the clusters are then
    // pushed apart to 1.1 times that distance.
    val clusters = separateClusters(
        clusterOnScreen(points, clusterRadiusDp(full) * pointPx),
        clusterRadiusDp(full) * 1.1f * pointPx
    )
    // Maps every member id to its cluster. Link endpoints, journey starts and the info bubble all
    // resolve cells to clusters through it.
    val clusterOf = HashMap<String, GlobeCluster>()
    for (cluster in clusters) {
        for (member in cluster.members) clusterOf[member] = cluster
    }
    // The fan opens only in card mode, for the selected seed's cluster when it faces the viewer
    // and has more than one member.
    val fanCluster = if (!full) clusters.firstOrNull {
        it.seed == selectedSeed.value && it.front && it.size > 1
    } else null
    motion.fanShown = fanCluster != null
    val frontClusters = clusters.filter { it.front }
    // Around visible clusters, particles within 1.3 cluster radii are thinned.
    val fanReach = clusterRadiusDp(full) * 1.3f * pointPx

    // Particle cloud: front-hemisphere points bucketed by family and depth band.
    motion.counts.fill(0)
    // Particles are stored in parallel arrays as latitude and longitude in radians, with
    // per-particle speed and family.
    for (pi in motion.lat.indices) {
        // Only longitude drifts. Exact frames keep the cloud still.
        if (!exact) motion.lon[pi] += motion.speed[pi] * dt
        val c = cos(motion.lat[pi])
        val px0 = sin(motion.lon[pi]) * c; val py0 = sin(motion.lat[pi]); val pz0 = cos(motion.lon[pi]) * c
        val px1 = px0 * cosY + pz0 * sinY; val pz1 = pz0 * cosY - px0 * sinY
        val py2 = py0 * cosP - pz1 * sinP; val pz2 = pz1 * cosP + py0 * sinP
        // The 0.02 margin drops points right on the limb as well as those behind it.
        if (pz2 < 0.02f) continue
        val X = cx + px1 * r; val Y = cy - py2 * r
        if (X < -2f || Y < -2f || X > w + 2f || Y > h + 2f) continue
        var nearest = Float.MAX_VALUE
        // Manhattan distance to the nearest front cluster. Within fanReach, each particle's fixed
        // fraction, index × 0.618034 mod 1, is compared with particleKeep. The same particles are
        // therefore dropped at a given distance every frame, without flicker.
        for (cl in frontClusters) nearest = min(nearest, abs(cl.x - X) + abs(cl.y - Y))
        // Thin the dust around visible clusters.
        if (nearest < fanReach && (pi * 0.618034f) % 1f > particleKeep(nearest, fanReach)) continue
        // Depth picks the band. For example, a family-1 particle at z = 0.5 falls in band 1 and
        // bucket 4.
        val band = if (pz2 > 0.66f) 2 else if (pz2 > 0.33f) 1 else 0
        val bk = motion.family[pi] * 3 + band
        val n = motion.counts[bk]
        motion.buffers[bk][n * 2] = X; motion.buffers[bk][n * 2 + 1] = Y
        motion.counts[bk] = n + 1
    }
    run {
        val nc = scope.drawContext.canvas.nativeCanvas
        for (bk in 0 until 6) {
            val c = motion.counts[bk]
            if (c == 0) continue
            val zi = bk / 3
            val rgb = FAMILY_RGB[zi]
            // On the paper stage, fixed dark colours replace the family colours so dust stays
            // visible on a light background.
            val col = if (LoftStage.paper) if (zi == 0) 0x2F5D9A else 0xB8913F else
                (rgb.first shl 16) or (rgb.second shl 8) or rgb.third
            // Alpha is the band alpha times 210. The nearest band gets 0.80 × 210 = 168, and the
            // farthest gets 46.
            meta.color = android.graphics.Color.argb((BAND_ALPHA[bk % 3] * 210).toInt(), (col shr 16) and 255, (col shr 8) and 255, col and 255)
            meta.strokeWidth = (if (bk % 3 == 2) 1.8f else 1.3f) * pointPx * (if (full) 0.85f else 1f)
            nc.drawPoints(motion.buffers[bk], 0, c * 2, meta)
        }
    }

    // Click ripple: gold rings expanding around the sphere.
    if (stay in 0f..1f) {
        // e eases out as the ripple ages. At stay 0.5, fade is 0.5 and e is 0.75, so the outer
        // ring sits at (0.2625 + 1.01) r.
        val fade = 1f - stay
        val e = 1f - fade * fade
        scope.drawCircle(
            stage(201, 164, 92, (150 * fade).toInt()),
            radius = (0.35f * e + 1.01f) * r, center = center,
            style = Stroke((2.4f - 1.4f * stay) * pointPx)
        )
        scope.drawCircle(
            stage(201, 164, 92, (60 * fade).toInt()),
            radius = (0.22f * e + 1.01f) * r, center = center,
            style = Stroke(pointPx * 6f)
        )
    }
    // Without uuidStyle, the frame ends with a plain outline. Links, journeys, cells, labels, fan
    // and bubble are all skipped.
    if (!uuidStyle) {
        scope.drawCircle(stage(201, 188, 156, 89), r, center, style = Stroke(pointPx * 1f))
        return
    }
    val clip = motion.clipPath
    // Drawing is clipped to 1.05 r until the relay marks are done. The restore comes before
    // labels, so labels may extend past the sphere.
    clip.reset(); clip.addOval(Rect(center, 1.05f * r))
    scope.drawContext.canvas.save(); scope.drawContext.canvas.clipPath(clip)
    val arcP = FloatArray(3)
    val dash = pointPx * 5f
    val linkDash = PathEffect.dashPathEffect(floatArrayOf(dash, dash))
    val seedDirs = clusters.associate { it.seed to clusterCenters.getValue(it.seed) }
    val clusterBySeed = clusters.associateBy { it.seed }
    // Links are capped at 8 in full mode, 20 on a wide card and 14 otherwise. The same cap limits
    // the live traffic arcs below.
    val linkCap = if (full) 8 else if (wide) 20 else 14
    val seedLinks = clusterLinks(clusters.map { it.seed }, seedDirs, 2, linkCap)
    for ((i, pair) in seedLinks.withIndex()) {
        val (a, b) = pair
        val ca = clusterBySeed[a] ?: continue
        val cb = clusterBySeed[b] ?: continue
        val (front, back) = arcPaths(arcP, gridP, particleP, cosY, sinY, cosP, sinP, cx, r, cy, seedDirs.getValue(a), seedDirs.getValue(b))
        // A link glows only when both clusters contain a live cell. Otherwise it is drawn dashed
        // and dim.
        if (clusterOnline(cellById, ca) && clusterOnline(cellById, cb)) {
            // glow swings between 0.4 and 0.6. The link index modulo 7 shifts its phase in radians
            // so neighbouring links do not pulse together.
            val glow = (if (exact) 0f else sin(0.8f * t + i % 7) * 0.1f) + 0.5f
            scope.drawPath(front, stage(157, 180, 135, (0.35f * glow * 255f).toInt()),
                style = Stroke(pointPx * 4f, cap = StrokeCap.Round))
            scope.drawPath(front, Color(190, 210, 170, (glow * 255f).toInt()),
                style = Stroke(pointPx * 1.2f, cap = StrokeCap.Round))
            if (!full) scope.drawPath(back, stage(157, 180, 135, 22), style = Stroke(pointPx * 1f))
        } else {
            scope.drawPath(front, stage(180, 169, 143, 90), style = Stroke(pointPx * 1.1f, pathEffect = linkDash))
            if (!full) scope.drawPath(back, stage(180, 169, 143, 16), style = Stroke(pointPx * 0.8f, pathEffect = linkDash))
        }
    }
    // Live traffic: strongest link per cluster pair.
    val linkByPair = HashMap<String, Triple<String, String, Float>>()
    // Links are reduced to cluster pairs, and only the strongest link per pair is kept.
    for (link in links) {
        val strength = activityStrength(link.total)
        if (strength <= 0f) continue
        val seedA = clusterOf[link.a]?.seed ?: continue
        val seedB = clusterOf[link.b]?.seed ?: continue
        // Traffic between cells of the same cluster draws no arc.
        if (seedA == seedB) continue
        // Ordering the seeds makes A|B and B|A share one key.
        val key = if (seedA < seedB) "$seedA|$seedB" else "$seedB|$seedA"
        if ((linkByPair[key]?.third ?: 0f) < strength) linkByPair[key] = Triple(seedA, seedB, strength)
    }
    // Strongest pairs first, up to the link cap. A strength of 0.5 gives a halo alpha of 100 and a
    // core width of 2.1dp.
    for ((a, b, strength) in linkByPair.values.sortedByDescending { it.third }.take(linkCap)) {
        val (front, back) = arcPaths(arcP, gridP, particleP, cosY, sinY, cosP, sinP, cx, r, cy, seedDirs.getValue(a), seedDirs.getValue(b))
        scope.drawPath(front, stage(157, 180, 135, (60 + 80f * strength).toInt()),
            style = Stroke(pointPx * 7f, cap = StrokeCap.Round))
        scope.drawPath(front, stage(205, 222, 188, 240),
            style = Stroke((strength + 1.6f) * pointPx, cap = StrokeCap.Round))
        if (!full) scope.drawPath(back, stage(157, 180, 135, 30), style = Stroke(pointPx * 1.2f))
    }

    // Journeys: a message hops along linked clusters.
    val liveCells = cells.filter { liveCell(it) && clusterCenters.containsKey(it.id) }
    // A journey spawns only when the timer has passed, fewer than two journeys are in flight and
    // at least two live cells have centres.
    if (!exact && t >= motion.nextJourney) {
        if (motion.journeys.size < 2 && liveCells.size >= 2) {
            // The counter is bumped before the colour is chosen, so the first journey takes the
            // second colour in the list.
            val count = motion.count
            motion.count = count + 1
            // The generator is seeded from the counter and time in tenths of a second, so each
            // journey's random choices repeat for the same count and moment.
            val rng = Lcg(fnv("j:$count:${(10 * t).toInt()}"))
            val neighbours = HashMap<String, MutableList<String>>()
            for ((a, b) in seedLinks) {
                neighbours.getOrPut(a) { ArrayList() }.add(b)
                neighbours.getOrPut(b) { ArrayList() }.add(a)
            }
            val startId = liveCells[(rng.next() * liveCells.size).toInt().coerceIn(0, liveCells.size - 1)].id
            // A start cell that is not a member of any cluster uses its own id as the route seed.
            val startSeed = clusterOf[startId]?.seed ?: startId
            val route = arrayListOf(startSeed)
            val labels = arrayListOf(startId)
            // The route grows to at most five cluster seeds. Each step goes to a random unvisited
            // neighbour that has a live member, and the walk stops early at a dead end.
            while (route.size < 5) {
                val options = neighbours[route.last()]?.filter {
                    !route.contains(it) && onlineIn(clusterBySeed, cellById, it) != null
                } ?: emptyList()
                if (options.isEmpty()) break
                val next = options[(rng.next() * options.size).toInt().coerceIn(0, options.size - 1)]
                route.add(next)
                // The non-null assertion cannot fail here, because options kept only seeds for
                // which onlineIn returned a member.
                labels.add(onlineIn(clusterBySeed, cellById, next)!!)
            }
            // A route that never left its start cluster creates no journey. The counter and the
            // timer still advance.
            if (route.size >= 2) {
                val stops = ArrayList<FloatArray>()
                val kinds = ArrayList<StopKind>()
                val stopLabels = ArrayList<String?>()
                // Stops are laid out as a nudged start point, one stop per route seed, then a
                // nudged end point. A three-seed route gives five stops: END, CELL, CELL, CELL,
                // END.
                stops.add(nudge(clusterCenters.getValue(route.first()), rng))
                kinds.add(StopKind.END)
                stopLabels.add(null)
                route.forEachIndexed { i, seed ->
                    stops.add(clusterCenters.getValue(seed))
                    kinds.add(StopKind.CELL)
                    stopLabels.add(labels[i])
                }
                stops.add(nudge(clusterCenters.getValue(route.last()), rng))
                kinds.add(StopKind.END)
                stopLabels.add(null)
                // Colours cycle through the six entries by count. For example, count 7 gives index
                // 1.
                val colour = JOURNEY_COLOURS[motion.count % JOURNEY_COLOURS.size]
                motion.journeys.add(Journey(t, colour, stops, kinds, stopLabels))
            }
        }
        // The timer advances whether or not a journey was created, so a failed attempt waits a
        // full interval.
        motion.nextJourney = t + journeyGap
    }
    // Blends a linear ramp with smoothstep. ease(0) = 0, ease(0.5) = 0.5 and ease(1) = 1, and the
    // curve is slower near both ends than a straight line.
    val ease: (Float) -> Float = { x -> 0.45f * x + x * x * (3 - 2 * x) * 0.55f }
    // Walking backwards through a list iterator lets remove() drop finished journeys mid-walk
    // safely.
    val journeys = motion.journeys.listIterator(motion.journeys.size)
    while (journeys.hasPrevious()) {
        val j = journeys.previous()
        // Journeys advance 0.6 distance units per second, the same units as total and the cum stop
        // boundaries.
        val travelled = (t - j.start) * 0.6f
        val done = travelled > j.total
        // after is the number of seconds since arrival and is negative while in flight. A journey
        // is removed 1.6 s after it arrives.
        val after = t - j.start - j.total / 0.6f
        if (done && after > 1.6f) {
            journeys.remove()
            continue
        }
        for (k in 1 until j.points.size) {
            // reached makes each stop flash once. A flash is recorded only for CELL stops that
            // have a label.
            if (travelled >= j.cum[k] && !j.reached.contains(k)) {
                j.reached.add(k)
                val label = j.labels[k]
                if (j.kinds[k] == StopKind.CELL && label != null) motion.flashes[label] = t
            }
        }
        if (done && !j.arrived) j.arrived = true
        val head = min(travelled, j.total)
        val fade = if (done) max(0f, 1f - after / 1.6f) else 1f
        // The trail is sampled every 0.02 units. A head at 0.5 gives 25 segments, and at least 2
        // are always used.
        val steps = max(2, (head / 0.02f).toInt())
        val trail = Path()
        var pen = false
        for (k in 0..steps) {
            // Samples behind the sphere and inside its disc break the trail. Samples behind but
            // outside the disc, lifted past the limb by the bow, are still drawn.
            val u = pointAlong(ease, arcP, particleP, cosY, sinY, cosP, sinP, cx, r, cy, j, k * head / steps)
            // Lift the pen behind the disc.
            if (u[2] < 0f && hypot(u[0] - cx, u[1] - cy) < r) {
                pen = false
                continue
            }
            if (pen) trail.lineTo(u[0], u[1]) else { trail.moveTo(u[0], u[1]); pen = true }
        }
        // The trail stays faint at 26% alpha and fades with the arrival fade.
        scope.drawPath(trail, j.colour.copy(alpha = fade * 0.26f), style = Stroke(pointPx * 1.1f))
        val origin = project(particleP, cosY, sinY, cosP, sinP, cx, r, cy, j.points[0], 1f, FloatArray(3))
        val age = t - j.start
        // A departure ring grows from 3 to 19dp over the first 1.2 s. It slows as it widens, since
        // its radius follows 1 − a³.
        if (origin[2] > 0f && age < 1.2f) {
            val a = 1f - age / 1.2f
            scope.drawCircle(j.colour.copy(alpha = a), ((1f - a * a * a) * 16f + 3f) * pointPx,
                Offset(origin[0], origin[1]), style = Stroke(pointPx * 1.6f))
        }
        if (origin[2] > 0f && !done) {
            scope.drawCircle(j.colour, pointPx * 2.2f, Offset(origin[0], origin[1]))
        }
        if (!done) {
            val tip = pointAlong(ease, arcP, particleP, cosY, sinY, cosP, sinP, cx, r, cy, j, head)
            if (!hidden(cx, cy, r, tip)) {
                // The comet tail spans 0.34 units behind the head. Early in a journey it starts
                // below zero, and pointAlong clamps those samples to the origin.
                val tail = head - 0.34f
                var prev = pointAlong(ease, arcP, particleP, cosY, sinY, cosP, sinP, cx, r, cy, j, tail)
                for (k in 0 until 16) {
                    val next = pointAlong(ease, arcP, particleP, cosY, sinY, cosP, sinP, cx, r, cy, j, tail + (k + 1) * 0.34f / 16f)
                    // A tail segment is skipped only when both of its ends are well behind the
                    // sphere, below z = -0.05.
                    if (!(prev[2] < -0.05f && next[2] < -0.05f)) {
                        // f ramps from 1/16 to 1 toward the head. Width grows with f and alpha
                        // with f², so the tail tapers and fades.
                        val f = (k + 1f) / 16f
                        val f2 = f * f
                        scope.drawLine(j.colour.copy(alpha = 0.35f * f2), Offset(prev[0], prev[1]), Offset(next[0], next[1]),
                            7f * f * pointPx, StrokeCap.Round)
                        scope.drawLine(j.colour.copy(alpha = f2), Offset(prev[0], prev[1]), Offset(next[0], next[1]),
                            f * 3f * pointPx, StrokeCap.Round)
                    }
                    prev = next
                }
                val tipGlow = Brush.radialGradient(
                    listOf(j.colour.copy(alpha = 0.6f), Color.Transparent),
                    center = Offset(tip[0], tip[1]), radius = pointPx * 13f
                )
                scope.drawCircle(tipGlow, pointPx * 13f, Offset(tip[0], tip[1]))
                scope.drawCircle(Color.White, pointPx * 2.8f, Offset(tip[0], tip[1]))
            }
            continue
        }
        // On arrival, two rings start 0 and 0.35 s apart at the final stop and grow 14dp per
        // second while fading over 1.2 s.
        val end = project(particleP, cosY, sinY, cosP, sinP, cx, r, cy, j.points.last(), 1f, FloatArray(3))
        if (end[2] > 0f) {
            val delays = floatArrayOf(0f, 0.35f)
            for (d in 0 until 2) {
                val grow = max(0f, after - delays[d])
                scope.drawCircle(j.colour.copy(alpha = max(0f, 1f - grow / 1.2f) * fade), (grow * 14f + 3f) * pointPx,
                    Offset(end[0], end[1]), style = Stroke(pointPx * 1.6f))
            }
            scope.drawCircle(j.colour.copy(alpha = fade), pointPx * 3f, Offset(end[0], end[1]))
        }
    }
    // Flashes are pruned 2 s after they start. flashOf already returns zero after 0.9 s.
    motion.flashes.entries.removeAll { t - it.value > 2f }

    // Tap targets are rebuilt from scratch every frame, so hitAt always sees the layout from the
    // most recent draw.
    tap.hits.clear()
    tap.fan.clear()
    tap.fanArea = null
    // Labels shrink to 10sp on canvases narrower than 480dp.
    val labelSp = if (with(scope) { w.toDp() } < 480.dp) 10f else 11f
    // Marks grow with the square root of zoom, capped at 1.35. Zoom 1.44 gives 1.2, and zoom 4
    // gives the cap.
    val cellScale = min(1.35f, sqrt(zoom))
    val drawn = HashMap<String, Float>()
    // Clusters are drawn far to near, so nearer marks paint over farther ones.
    for (cluster in clusters.sortedBy { it.z }) {
        if (cluster === fanCluster) continue
        val cell = cellById[cluster.seed] ?: continue
        val spot = Offset(cluster.x, cluster.y)
        // A cluster flashes as brightly as its brightest member.
        val flash = cluster.members.maxOf { flashOf(motion, t, it) }
        // Multi-member clusters facing the viewer become orbs. Others, including multi-member
        // clusters on the far side, are drawn as their seed cell. drawn records each returned
        // radius.
        drawn[cluster.seed] = if (cluster.size > 1 && cluster.front) {
            drawOrb(full, pointPx, scope, exact, t, measurer, cellById, r, cy, cx, motion, cluster, cell, spot, flash)
        } else {
            drawCell(u = pointPx, compact = full, depth = cellScale, scope = scope, reduced = exact, now = t,
                motion = motion, dtSec = dt, m = particleP, cosY = cosY, sinY = sinY, cosX = cosP, sinX = sinP,
                cx = cx, radius = r, cy = cy, cell = cell, center = spot, z = cluster.z, front = cluster.front,
                flash = flash, skipHeavy = false, homeAnchor = clusterCenters[cluster.seed])
        }
        if (cluster.front) {
            // A lone cell registers its seed in the second slot, and a multi-member cluster
            // registers it in the third. Only front clusters become tappable.
            tap.hits.add(GlobeHit(spot, if (cluster.size == 1) cluster.seed else null, if (cluster.size > 1) cluster.seed else null))
            if (hoverSeed != null && cluster.members.contains(hoverSeed)) {
                scope.drawCircle(stage(0xFFFBF7EE).copy(alpha = 0.9f), drawn.getValue(cluster.seed) + pointPx * 6f,
                    spot, style = Stroke(pointPx * 1.5f))
            }
        }
    }
    val relays = ArrayList<Pair<CallRelayMark, FloatArray>>(CALL_RELAYS.size)
    for (mark in CALL_RELAYS) {
        val u = project(particleP, cosY, sinY, cosP, sinP, cx, r, cy, unitVector(mark.lat, mark.lon), 1f, FloatArray(3))
        if (u[2] <= 0f) continue
        val spot = Offset(u[0], u[1])
        val dot = (if (full) 4.2f else 5.2f) * pointPx
        scope.drawCircle(Color.White, dot, spot)
        scope.drawCircle(rgba(OURS_RGB, 1f), dot, spot, style = Stroke(pointPx * 2f))
        scope.drawCircle(rgba(OURS_RGB, 1f), dot * 0.4f, spot)
        relays.add(mark to u)
    }
    // Ends the 1.05 r clip started before the links.
    scope.drawContext.canvas.restore()
    if (!full) {
        for ((mark, u) in relays) {
            // Relay names appear only in card mode and only for marks well toward the viewer, with
            // z of at least 0.3.
            if (u[2] < 0.3f) continue
            val layout = measurer.measure(words.callRelay(mark.key), monoStyle(rgba(OURS_RGB, 1f), labelSp), maxLines = 1)
            scope.drawText(layout, topLeft = Offset(u[0] - layout.size.width / 2f, u[1] + pointPx * 8f))
        }
    }

    val placed = HashSet<String>()
    val labelled = clusters.filter { it.front && it !== fanCluster }
    // Areas the labels must avoid: cluster marks and tags.
    val boxes = ArrayList<Box4>(labelled.size + 1)
    // Each labelled cluster reserves a square around its mark. The square is padded more when a
    // member holds a shield, to clear the shield badge.
    for (cluster in labelled) {
        val shielded = cluster.size > 1 && cluster.members.any { cellById[it]?.shield != null }
        val pad = (drawn[cluster.seed] ?: pointPx * 6f) + (if (shielded) 14f else 4f) * pointPx
        boxes.add(Box4(cluster.x - pad, cluster.y - pad, cluster.x + pad, cluster.y + pad))
    }
    // "You" and "mine" tags appear only in card mode, on front clusters with z above 0.05 that
    // contain a home or owned cell.
    val tagged = if (full) emptyList() else labelled.filter { cluster ->
        cluster.z > 0.05f && cluster.members.any { cellById[it]?.home == true || cellById[it]?.mine == true }
    }
    for (cluster in tagged) {
        val rad = drawn[cluster.seed] ?: 8f * pointPx
        val youTag = if (cluster.members.any { cellById[it]?.home == true }) words.youTag else null
        val mineTag = if (cluster.members.any { cellById[it]?.mine == true }) words.mineTag else null
        // When both tags apply, they are joined with a middle dot.
        val layout = measurer.measure(listOfNotNull(youTag, mineTag).joinToString(" \u00b7 "), monoStyle(Color.White, 9f), maxLines = 1)
        val bw = layout.size.width + 10f * pointPx
        val bh = layout.size.height + 3f * pointPx
        val edge = pointPx * 2f
        // Tags are kept at least 2dp inside the canvas and are lifted above the mark.
        val bx = (cluster.x - bw / 2f).coerceIn(edge, w - bw - edge)
        val by = (cluster.y - rad - 7f * pointPx - bh).coerceAtLeast(edge)
        scope.drawRoundRect(LoftColors.ours.copy(alpha = 0.92f), Offset(bx, by), Size(bw, bh), CornerRadius(bh / 2f, bh / 2f))
        scope.drawRoundRect(stage(201, 164, 92, 200), Offset(bx, by), Size(bw, bh), CornerRadius(bh / 2f, bh / 2f),
            style = Stroke(pointPx * 0.8f))
        scope.drawText(layout, topLeft = Offset(bx + dash, by + 1.5f * pointPx))
        // Tags are added to the obstacles, so the ordinary labels placed next avoid them.
        boxes.add(Box4(bx, by, bx + bw, by + bh))
    }
    // While a fan is open the label budget is zero, so no cluster labels compete with it.
    val budget = if (fanCluster != null) 0 else globeLabelBudget(full, wide, with(scope) { w.toDp() }.value)
    // Only clusters with z above 0.12 get a label. Label alpha rises with depth, so z = 0.5 gives
    // 0.7, and from about 0.71 up it reaches 1.
    val requests = labelOrder(labelled).filter { it.z > 0.12f }.map { cluster ->
        val (text, labelTone) = labelFor(cellById, words, cluster)
        val rad = (drawn[cluster.seed] ?: pointPx * 6f) + pointPx * 2f
        val shielded = cluster.size > 1 && cluster.members.any { cellById[it]?.shield != null }
        Req(cluster.seed, Offset(cluster.x, cluster.y), rad + (if (shielded) 14f else 6f) * pointPx, text, labelTone,
            min(1f, cluster.z * 1.4f))
    }
    drawLabels(pointPx, w, h, scope, placed, measurer, labelSp, words, requests, boxes, budget)
    sat.clear()
    val hair = pointPx * 1f
    // A hairline outline is drawn over everything so far, marking the limb.
    scope.drawCircle(stage(201, 188, 156, 80), r, center, style = Stroke(hair))

    // Fan: the selected cluster's members spread out around it.
    if (fanCluster != null) {
        val anchor = Offset(fanCluster.x, fanCluster.y)
        val members = fanCluster.members.mapNotNull { cellById[it] }
        val chipStyle = monoStyle(stage(237, 228, 211), labelSp)
        val aiStyle = monoStyle(GLOBE_AI_VIOLET, labelSp)
        // Up to eight members fan out around a hub. More members switch to the paged chip panel.
        if (members.size <= 8) {
            val spread = 30f * pointPx
            val offsets = fanOffsets(members.size, spread, 34f * pointPx)
            // fitFan works in coordinates relative to the top band and keeps 44dp clear at the
            // bottom. It returns how far to shift the hub to keep the ring on screen.
            val (shiftX, shiftY) = fitFan(anchor.x, anchor.y - top, offsets, spread, w, h - top - pointPx * 44f)
            val hub = Offset(anchor.x + shiftX, anchor.y + shiftY)
            val reach = offsets.maxOf { hypot(it.first, it.second) }
            // The backing disc reaches 22dp past the farthest member.
            val ringR = reach + pointPx * 22f
            scope.drawCircle(stage(14, 13, 11, 215), ringR, hub)
            scope.drawCircle(stage(201, 188, 156, 70), ringR, hub, style = Stroke(hair))
            // When the hub had to move, a line connects it back to the cluster's real spot.
            if (anchor != hub) scope.drawLine(stage(201, 164, 92, 120), anchor, hub, pointPx * 0.8f)
            val hubR = pointPx * 4f
            scope.drawCircle(stage(201, 164, 92, 200), hubR, hub, style = Stroke(pointPx * 1.2f))
            // Taps inside the disc go to fan hits. hitAt checks this first.
            tap.fanArea = { (it - hub).getDistance() <= ringR }
            tap.fan.add(GlobeHit(hub, null, fanCluster.seed))
            members.forEachIndexed { i, cell ->
                val (dx, dy) = offsets[i]
                val pos = Offset(hub.x + dx, hub.y + dy)
                scope.drawLine(stage(180, 169, 143, 80), hub, pos, pointPx * 0.8f)
                val flash = flashOf(motion, t, cell.id)
                val cellR = drawCell(u = pointPx, compact = full, depth = cellScale, scope = scope, reduced = exact,
                    now = t, motion = motion, dtSec = dt, m = particleP, cosY = cosY, sinY = sinY, cosX = cosP,
                    sinX = sinP, cx = cx, radius = r, cy = cy, cell = cell, center = pos, z = 1f, front = true,
                    flash = flash, skipHeavy = true, homeAnchor = null)
                if (cell.id == hoverSeed) {
                    scope.drawCircle(stage(0xFFFBF7EE).copy(alpha = 0.9f), cellR + dash, pos, style = Stroke(pointPx * 1.5f))
                }
                tap.fan.add(GlobeHit(pos, cell.id, null))
                val chip = measurer.measure(chipText(words, cell), chipStyle, maxLines = 1)
                val ai = aiText(words, cell)?.let { measurer.measure(it, aiStyle, maxLines = 1) }
                val cw = chip.size.width + (if (ai != null) ai.size.width + dash else 0f) + 8f * pointPx
                val ch = chip.size.height + hubR
                val gap = cellR + hubR
                // ringLabelSide places chips to the right (0), left (1), above (2) or below (3)
                // each member. Other values centre the chip horizontally.
                val side = ringLabelSide(dx, dy)
                val lx = when (side) {
                    0 -> pos.x + gap
                    1 -> pos.x - gap - cw
                    else -> pos.x - cw / 2f
                }
                val ly = when (side) {
                    2 -> pos.y - gap - ch
                    3 -> pos.y + gap
                    else -> pos.y - ch / 2f
                }
                // max() keeps the clamp range valid when a chip is wider than the canvas.
                val bx = lx.coerceIn(hubR, max(hubR, w - cw - hubR))
                val by = ly.coerceIn(hubR, max(hubR, h - ch - hubR))
                scope.drawRoundRect(stage(18, 17, 16, 200), Offset(bx, by), Size(cw, ch), CornerRadius(hubR, hubR))
                val tx = bx + hubR
                val ty = by + pointPx * 2f
                scope.drawText(chip, topLeft = Offset(tx, ty))
                if (ai != null) scope.drawText(ai, topLeft = Offset(tx + chip.size.width + dash, ty))
            }
        } else {
            // Too many members for a ring: a paged chip panel.
            val pad = 10f * pointPx
            val head = pointPx * 22f
            val rowH = 24f * pointPx
            val gap = pointPx * 6f
            // Every chip has the same width, sized to fit a four-letter label plus the offline
            // word. The minimum is 112dp.
            val chipW = max(112f * pointPx,
                measurer.measure("WWWW \u00b7 ${words.offline}", chipStyle).size.width + 30f * pointPx)
            val topLimit = 40f * pointPx
            val bottom = h - 52f * pointPx
            val inset = pad * 2f
            // The grid is at most three chips wide and fits between the top limit and 52dp above
            // the bottom.
            val chips = chipGrid(min(w - inset, 3 * chipW + 2f * gap + inset) - inset,
                bottom - topLimit - head - inset, chipW, rowH, gap)
            // The frame counter picks which page of members is shown.
            val shown = chips.shown(members.size, frame.intValue)
            val overflow = members.size - shown.count()
            // An overflow slot is added when members remain. For example, three columns with 8
            // shown chips plus the overflow chip give 9 slots and 3 rows.
            val slots = shown.count() + (if (overflow > 0) 1 else 0)
            val rows = (chips.cols + slots - 1) / chips.cols
            val colsUsed = min(chips.cols, slots)
            val panelW = colsUsed * chipW + (colsUsed - 1) * gap + inset
            val panelH = head + rows * rowH + (rows - 1) * gap + inset
            // The panel is centred on the cluster, then kept inside the side padding and between
            // the top limit and the bottom reserve.
            val px = (anchor.x - panelW / 2f).coerceIn(pad, max(pad, w - panelW - pad))
            val py = (anchor.y - panelH / 2f).coerceIn(topLimit, max(topLimit, bottom - panelH))
            val panelRight = px + panelW
            val panel = Rect(px, py, panelRight, panelH + py)
            val corner = 12f * pointPx
            scope.drawRoundRect(stage(14, 13, 11, 235), panel.topLeft, panel.size, CornerRadius(corner, corner))
            scope.drawRoundRect(stage(201, 188, 156, 90), panel.topLeft, panel.size, CornerRadius(corner, corner),
                style = Stroke(hair))
            // Taps anywhere in the panel are routed to fan hits.
            tap.fanArea = { panel.contains(it) }
            val pages = chips.pages(members.size)
            // With several pages the title shows, for example, "· 2/3". Page numbering uses frame
            // modulo pages, plus one.
            val pageTag = if (pages > 1) " \u00b7 ${frame.intValue.mod(pages) + 1}/$pages" else ""
            val close = measurer.measure("\u2715", monoStyle(stage(237, 228, 211), labelSp + 1f), maxLines = 1)
            // The title is ellipsised so it never runs under the close mark.
            val title = measurer.measure(
                labelFor(cellById, words, fanCluster).first + pageTag,
                monoStyle(stage(237, 228, 211), labelSp),
                overflow = TextOverflow.Ellipsis, maxLines = 1,
                constraints = Constraints(maxWidth = (panelW - inset - close.size.width - 8f * pointPx).toInt().coerceAtLeast(1))
            )
            val titleY = py + pad
            scope.drawText(title, topLeft = Offset(px + pad, titleY))
            scope.drawText(close, topLeft = Offset(panelRight - pad - close.size.width, titleY - hair))
            // The title strip is a rectangle hit for the whole cluster.
            tap.fan.add(GlobeHit(anchor, null, fanCluster.seed, Rect(px, py, panelRight, titleY + head)))
            var slot = 0
            for (index in shown) {
                val cell = members[index]
                // Slots fill row by row in display order.
                val chip = chipRect(px, pad, chips, chipW, gap, py, head, rowH, slot)
                slot++
                val hovered = cell.id == hoverSeed
                scope.drawRoundRect(stage(39, 36, 31, 235), chip.topLeft, chip.size, CornerRadius(gap, gap))
                scope.drawRoundRect(
                    if (hovered) stage(0xFFFBF7EE).copy(alpha = 0.9f) else rgba(tone(cell), 0.5f),
                    chip.topLeft, chip.size, CornerRadius(gap, gap),
                    style = Stroke((if (hovered) 1.5f else 1f) * pointPx)
                )
                val dot = Offset(chip.left + 11f * pointPx, chip.center.y)
                when {
                    // Shield members show a small, still shield badge with no flash.
                    cell.shield != null -> scope.drawShield(dot, 0.4f, true, cell.shield, motion, t, 0f, true, true, 0f)
                    cell.online || cell.home -> scope.drawCircle(rgba(tone(cell), 1f), pointPx * 4f, dot)
                    else -> {
                        scope.drawCircle(LoftColors.offlineFill, pointPx * 4f, dot)
                        scope.drawCircle(rgba(OFFLINE_RGB, 0.9f), pointPx * 4f, dot, style = Stroke(1.1f * pointPx))
                    }
                }
                val ai = aiText(words, cell)?.let { measurer.measure(it, aiStyle, maxLines = 1) }
                // The name's width leaves room for the dot and, when present, the AI text. The
                // floor of 1 keeps Constraints valid.
                val textMax = (chipW - 26f * pointPx - (if (ai != null) ai.size.width + 4f * pointPx else 0f)).toInt().coerceAtLeast(1)
                val name = measurer.measure(chipText(words, cell), chipStyle, overflow = TextOverflow.Ellipsis,
                    maxLines = 1, constraints = Constraints(maxWidth = textMax))
                scope.drawText(name, topLeft = Offset(chip.left + 20f * pointPx, chip.center.y - name.size.height / 2f))
                if (ai != null) {
                    scope.drawText(ai, topLeft = Offset(chip.right - gap - ai.size.width, chip.center.y - ai.size.height / 2f))
                }
                tap.fan.add(GlobeHit(chip.center, cell.id, null, chip))
            }
            if (overflow > 0) {
                val more = chipRect(px, pad, chips, chipW, gap, py, head, rowH, slot)
                scope.drawRoundRect(stage(46, 76, 120, 200), more.topLeft, more.size, CornerRadius(gap, gap))
                // rest counts members after the last one shown. When it is zero, the overflow chip
                // offers a return to the first page instead.
                val rest = members.size - 1 - shown.last
                val label = measurer.measure(if (rest > 0) words.more(rest) else words.backToFirst,
                    monoStyle(Color.White, labelSp), maxLines = 1)
                scope.drawText(label, topLeft = Offset(more.center.x - label.size.width / 2f, more.center.y - label.size.height / 2f))
                // The overflow chip's hit carries no ids, and its last flag is set.
                tap.fan.add(GlobeHit(more.center, null, null, more, true))
            }
        }
    }

    // Info bubble for the tapped cluster or cell.
    val open = bubble.value
    if (open != null) run info@{
        // A bubble naming a cluster is looked up by that cluster. Otherwise it uses its cell.
        val key = open.cluster ?: open.cell ?: return@info
        // The key is tried first as a cluster seed, then as a member of any cluster.
        val cluster = clusterBySeed[key] ?: clusterOf[key] ?: return@info
        // The bubble hides while its cluster faces away.
        if (!cluster.front) return@info
        // A multi-member cluster gets a count line and a zoom hint. Everything else gets status,
        // detail, an ownership line and a placement line.
        val lines = if (open.cluster != null && cluster.size > 1) {
            val members = cluster.members.mapNotNull { cellById[it] }
            // Home cells count as live here even though liveCell alone would not include an
            // offline home cell.
            val live = members.count { liveCell(it) || it.home }
            listOf(
                words.bubbleCount(cluster.size, live, members.size - live),
                words.bubbleZoom(members.any { it.home }, members.any { it.mine })
            )
        } else {
            val cell = cellById[open.cell ?: cluster.seed] ?: return@info
            val status = listOfNotNull(cell.label, statusWord(words, cell)).joinToString(" \u00b7 ")
            val detail = when {
                cell.shield != null -> words.shieldState(cell.shield)
                cell.home -> words.homeCell
                cell.aiHosts > 0 -> words.aiReported(cell.aiHosts)
                cell.online -> words.passing
                else -> words.notAnswering
            }
            listOfNotNull(status, detail, if (cell.mine) words.youKeep else null,
                if (cell.declared) words.placeDeclared else words.placeIllustration)
        }
        val layouts = lines.mapIndexed { i, line ->
            measurer.measure(line,
                monoStyle(if (i == 0) stage(0xFFFBF7EE) else stage(201, 188, 156), if (i == 0) 11f else 10f, i == 0),
                maxLines = 1)
        }
        // Width fits the widest line plus 16dp. Height stacks all lines with 2dp between them and
        // 12dp of padding.
        val bw = layouts.maxOf { it.size.width } + pointPx * 16f
        val bh = layouts.sumOf { it.size.height } + pointPx * 12f + (layouts.size - 1) * 2f * pointPx
        val corner = pointPx * 10f
        val lift = (drawn[cluster.seed] ?: 8f * pointPx) + corner
        val margin = 4f * pointPx
        val bx = (cluster.x - bw / 2f).coerceIn(margin, max(margin, w - bw - margin))
        // The bubble sits above the mark when it fits within the top margin, and below it
        // otherwise.
        val above = cluster.y - lift - bh > margin
        val by = if (above) cluster.y - lift - bh else min(h - bh - margin, cluster.y + lift)
        scope.drawRoundRect(stage(18, 17, 16, 240), Offset(bx, by), Size(bw, bh), CornerRadius(corner, corner))
        scope.drawRoundRect(stage(201, 164, 92, 140), Offset(bx, by), Size(bw, bh), CornerRadius(corner, corner),
            style = Stroke(hair))
        // Pointer triangle toward the cluster.
        val tipX = cluster.x.coerceIn(bx + corner, bw + bx - corner)
        // The pointer's base stays clear of the rounded corners. Its apex aims at the cluster's
        // true x, even when the bubble was pushed sideways.
        val edgeY = if (above) bh + by else by
        val arrow = Path()
        val half = pointPx * 6f
        arrow.moveTo(tipX - half, edgeY)
        arrow.lineTo(tipX + half, edgeY)
        arrow.lineTo(cluster.x, if (above) edgeY + half else edgeY - half)
        arrow.close()
        scope.drawPath(arrow, stage(18, 17, 16, 240))
        // Text starts 6dp below the bubble's top edge.
        var ly = by + half
        for (layout in layouts) {
            scope.drawText(layout, topLeft = Offset(bx + pointPx * 8f, ly))
            ly += layout.size.height + pointPx * 2f
        }
    }
}

/// Rotate a body-space point into view space (Y·X) and write it straight into [out]
/// — xy on screen, z toward the viewer. The returned vector IS [out]; callers may
/// ignore it.
private fun project(
    m: FloatArray,
    cosY: Float,
    sinY: Float,
    cosX: Float,
    sinX: Float,
    cx: Float,
    radius: Float,
    cy: Float,
    p: FloatArray,
    scale: Float = 1f,
    out: FloatArray = m,
): FloatArray {
    // Worked example: p = (0, 0, 1) with zero yaw and pitch gives (cx, cy) at depth 1, the centre
    // of the disc facing the viewer. A yaw of 90° turns that point to x = cx + radius, on the
    // limb.
    val x = p[0]
    val x1 = p[2] * cosY - x * sinY
    val y = p[1]
    // scale multiplies the projected offset. Values above 1 lift a point off the surface, which is
    // used for arc bows and tether anchors.
    out[0] = cx + (x * cosY + p[2] * sinY) * radius * scale
    out[1] = cy - (y * cosX - x1 * sinX) * radius * scale
    out[2] = x1 * cosX + y * sinX
    return out
}

// Rotated grid: lat rings and meridians every 15°, gathered into a single Path for
// one hemisphere; each line breaks where it crosses the horizon.
private fun gridPath(
    m: FloatArray, out: FloatArray, cosY: Float, sinY: Float, cosX: Float, sinX: Float,
    cx: Float, radius: Float, cy: Float, front: Boolean,
): Path = Path().apply {
    // Eleven latitude rings from -75° to 75°, each sampled at 97 points around the globe.
    val steps = 96
    for (lat in -75..75 step 15) {
        lineOf(m, front, this, out, cosY, sinY, cosX, sinX, cx, radius, cy, steps + 1) { i ->
            unitVector(lat.toFloat(), -180f + 360f * i / steps)
        }
    }
    // 24 meridians, each sampled at 49 points from pole to pole.
    for (lon in -180 until 180 step 15) {
        lineOf(m, front, this, out, cosY, sinY, cosX, sinX, cx, radius, cy, steps / 2 + 1) { i ->
            unitVector(-90f + 180f * i / (steps / 2), lon.toFloat())
        }
    }
}

/// Appends one grid line of [count] samples to [path]. Only samples whose far-side
/// flag (z < 0) equals [front] are drawn; the pen lifts over the others.
private fun lineOf(
    out: FloatArray,
    front: Boolean,
    path: Path,
    m: FloatArray,
    cosY: Float,
    sinY: Float,
    cosX: Float,
    sinX: Float,
    cx: Float,
    radius: Float,
    cy: Float,
    count: Int,
    pointAt: (Int) -> FloatArray,
) {
    // The pen starts up, so every visible run begins with moveTo.
    var penDown = false
    for (i in 0 until count) {
        val p = project(m, cosY, sinY, cosX, sinX, cx, radius, cy, pointAt(i), 1f, out)
        // Passing true therefore draws only the far hemisphere, and false only the near one.
        // drawGlobe uses both for the back and front grids.
        if (front != (p[2] < 0f)) {
            penDown = false
        } else if (penDown) {
            path.lineTo(p[0], p[1])
        } else {
            path.moveTo(p[0], p[1])
            penDown = true
        }
    }
}

/// Open polyline from [a] to [b], bowed outward in the middle, split into a front
/// path and a back path at the silhouette.
private fun arcPaths(
    slerpBuf: FloatArray,
    projBuf: FloatArray,
    out: FloatArray,
    cosY: Float,
    sinY: Float,
    cosX: Float,
    sinX: Float,
    cx: Float,
    radius: Float,
    cy: Float,
    a: FloatArray,
    b: FloatArray,
): Pair<Path, Path> {
    // The bow depth is 0.09 per radian of separation, capped at 0.1. Clusters 1 radian apart bow
    // by 9%, and those beyond about 1.11 radians bow by 10%.
    val angle = acos(dot3(a, b).coerceIn(-1f, 1f))
    val bow = min(0.1f, 0.09f * angle) // deeper for longer chords, capped
    val front = Path()
    val back = Path()
    var onFront = false
    var onBack = false
    val samples = 24
    for (i in 0..samples) {
        val t = i.toFloat() / samples
        slerp(a, b, t, slerpBuf)
        // The lift peaks at the midpoint (t = 0.5) and is zero at both ends, so arcs leave and
        // land on the surface.
        val scale = 1f + bow * sin(Math.PI.toFloat() * t)
        val p = project(m = out, cosY = cosY, sinY = sinY, cosX = cosX, sinX = sinX, cx = cx, radius = radius, cy = cy, p = slerpBuf, scale = scale, out = projBuf)
        // Each sample joins the front or back path by depth. Switching side starts a fresh run in
        // the other path.
        if (p[2] < 0f) {
            if (onBack) back.lineTo(p[0], p[1]) else { back.moveTo(p[0], p[1]); onBack = true }
            onFront = false
        } else {
            if (onFront) front.lineTo(p[0], p[1]) else { front.moveTo(p[0], p[1]); onFront = true }
            onBack = false
        }
    }
    return front to back
}

// A cell is live when it is online and not holding in standby.
private fun liveCell(cell: GlobeCell?): Boolean =
    cell != null && cell.online && cell.shield != ShieldState.STANDBY

/// True when any member of [cluster] resolves to a live cell. Logged names absent
/// from the cell map are neutral and never vote live.
private fun clusterOnline(cells: Map<String, GlobeCell>, cluster: GlobeCluster): Boolean =
    cluster.members.any { liveCell(cells[it]) }

/// First live member id of [clusterId], or null when it is absent or every member
/// is dark.
private fun onlineIn(clusters: Map<String, GlobeCluster>, cells: Map<String, GlobeCell>, clusterId: String): String? =
    clusters[clusterId]?.members?.firstOrNull { liveCell(cells[it]) }

/// Point at distance [atDist] along [j]: an eased slerp within the leg that covers
/// it, bowed outward like [arcPaths].
private fun pointAlong(
    easeProgress: (Float) -> Float,
    out: FloatArray,
    m: FloatArray,
    cosY: Float,
    sinY: Float,
    cosX: Float,
    sinX: Float,
    cx: Float,
    radius: Float,
    cy: Float,
    j: Journey,
    atDist: Float,
): FloatArray {
    // The distance is clamped to 0..total, so tails that start before the origin, and heads past
    // the end, stay on the route.
    val d = atDist.coerceIn(0f, j.total)
    var s = 0
    // Finds the leg whose cumulative range holds d. The search stops at the last leg, so distances
    // at the end land there.
    while (s < j.cum.size - 2 && j.cum[s + 1] < d) s++
    val span = j.cum[s + 1] - j.cum[s]
    // A zero-length leg, such as a nudge that landed on the same point, gives full progress
    // instead of dividing by zero.
    val u = easeProgress(if (span > 0f) (d - j.cum[s]) / span else 1f)
    val ang = acos(dot3(j.points[s], j.points[s + 1]).coerceIn(-1f, 1f))
    slerp(j.points[s], j.points[s + 1], u, out)
    // Fresh array: the result outlives this call.
    return project(m, cosY, sinY, cosX, sinX, cx, radius, cy, out,
        scale = 1f + min(0.1f, 0.09f * ang) * sin(Math.PI.toFloat() * u), out = FloatArray(3))
}

/// True when [p] lies on the far side and inside the sphere's disc, i.e. it is
/// occluded by the planet.
private fun hidden(cx: Float, cy: Float, radius: Float, p: FloatArray): Boolean =
    p[2] < 0f && hypot(p[0] - cx, p[1] - cy) < radius

/// A cell's 0..1 arrival flash, fading linearly to zero 0.9 after it started.
private fun flashOf(motion: GlobeMotion, now: Float, id: String): Float {
    // For example, 0.45 s after the flash it returns 0.5. A missing id returns 0.
    val at = motion.flashes[id] ?: return 0f
    return max(0f, 1f - (now - at) / 0.9f)
}

/// Draws a ring around [center] squashed to the surface's current z, so a ring on
/// the limb flattens into a grazing chord instead of standing up like a halo.
/// Rotates the canvas about the ring; skipped when nearly face-on or when the
/// sphere is under a pixel.
private fun surfaceRing(
    scope: DrawScope,
    cx: Float,
    cy: Float,
    sphereRadius: Float,
    center: Offset,
    z: Float,
    radius: Float,
    color: Color,
    strokePx: Float,
) {
    // Depth below 0.22 is treated as 0.22, so a ring on the limb never collapses to a line.
    val squash = z.coerceIn(0.22f, 1f)
    if (squash > 0.97f || sphereRadius < 1f) { scope.drawCircle(color, radius, center, style = Stroke(strokePx)); return }
    // The rotation lines the squash up with the direction from the globe centre. The ring flattens
    // radially, toward the limb.
    val deg = atan2(center.y - cy, center.x - cx) * 180f / Math.PI.toFloat()
    val ctx = scope.drawContext
    val size = ctx.size
    ctx.canvas.save()
    try {
        ctx.transform.rotate(deg, pivot = center)
        ctx.transform.scale(squash, 1f, pivot = center)
        scope.drawCircle(color, radius, center, style = Stroke(strokePx))
    } finally {
        ctx.canvas.restore()
        // The canvas size is restored along with the canvas transform after the scaled draw.
        ctx.size = size
    }
}

/**
 * Draws one cell and returns its radius. Callers use that radius for hover rings, label padding,
 * tag offsets and the bubble's lift.
 */
private fun drawCell(
    scope: DrawScope,
    cx: Float,
    cy: Float,
    radius: Float,
    u: Float,
    compact: Boolean,
    depth: Float,
    motion: GlobeMotion,
    now: Float,
    dtSec: Float,
    reduced: Boolean,
    m: FloatArray,
    cosY: Float,
    sinY: Float,
    cosX: Float,
    sinX: Float,
    cell: GlobeCell,
    center: Offset,
    z: Float,
    front: Boolean,
    flash: Float,
    skipHeavy: Boolean,
    homeAnchor: FloatArray?,
): Float {
    // Front alpha fades with z toward a 0.5 floor; back-facing cells stay faint.
    val alpha = if (front) 0.5f + 0.5f * z else 0.16f

    // A cell holding a shield draws the shield instead of a dot.
    cell.shield?.let { shield ->
        // Beam toward the home anchor, front face only, never on compact or light passes.
        val tether = homeAnchor?.takeIf { front && !skipHeavy && !compact }
        // The beam end is projected 16% above the surface. It is drawn only for front cells on a
        // full draw, not in compact or light mode.
        val tetherAt = tether?.let {
            val p = project(m, cosY, sinY, cosX, sinX, cx, radius, cy, it, scale = 1.16f, out = FloatArray(3))
            Offset(p[0], p[1])
        }
        scope.drawShield(center, z, front, shield, motion, now, dtSec, reduced, compact, flash, tetherAt)
        // Shield footprint, larger than any dot radius.
        return 13f * u
    }

    // Home is tested first here, so a home cell on standby still uses the home tone in this
    // method. tone() would return the offline tone for it.
    val tone = if (cell.home) OURS_RGB else if (cell.online) ONLINE_RGB else OFFLINE_RGB
    // Offline cells draw a neutral fill ringed in their tone; lit cells get a glow
    // and a bright core. Home dots are larger; size tapers with depth and on the
    // compact card.
    val lit = cell.online || cell.home
    // Worked example: a front home cell at z = 1, not compact, with depth 1 gets 5.6 × 1.1 = 6.16
    // units. An offline cell on the far side gets 4.5 × 0.7 = 3.15.
    val dotRadius =
        (if (cell.home) 5.6f else 4.5f) *
        (if (front) 0.8f + 0.3f * z else 0.7f) * u * (if (compact) 0.85f else 1f) * depth

    // Offline cells on the front get only a faint aura, a neutral fill and a tone ring, and then
    // return.
    if (!lit) {
        if (front) {
            // Faint aura so the dim cell still reads on the front face.
            scope.drawCircle(rgba(tone, 0.10f * alpha), dotRadius * 2.2f, center)
        }
        scope.drawCircle(LoftColors.offlineFill.copy(alpha = 0.55f * alpha), dotRadius, center)
        scope.drawCircle(rgba(tone, 0.9f * alpha), dotRadius, center, style = Stroke(1.2f * u))
        return dotRadius
    }

    if (front) {
        // Halo: a three-stop soft bloom, colour → low → clear, that swells with the
        // arrival flash.
        val halo = dotRadius * 5.2f + 10f * flash * u
        // The halo grows by up to 10 units and brightens by up to 0.3 with the arrival flash.
        scope.drawCircle(
            Brush.radialGradient(
                0.0f to rgba(tone, 0.3f * alpha + 0.3f * flash),
                0.35f to rgba(tone, 0.12f * alpha),
                1.0f to rgba(tone, 0f),
                center = center,
                radius = halo,
            ), radius = halo, center = center,
        )

        // Tether from the dot out to the home anchor, lifted slightly off the
        // surface; skipped on compact.
        if (!skipHeavy && !compact) homeAnchor?.let {
            val p = project(m, cosY, sinY, cosX, sinX, cx, radius, cy, it, scale = if (cell.home) 1.15f else 1.1f, out = FloatArray(3))
            val subject = Offset(p[0], p[1])
            val dist = (subject - center).getDistance()
            val tail = u * 1.5f
            // Tethers shorter than 1.5 units are skipped, so a cell sitting on its anchor shows no
            // stub.
            if (dist > tail) {
                scope.drawLine(
                    Brush.linearGradient(listOf(rgba(tone, 0.9f * alpha), rgba(tone, 0f)), center, subject),
                    center, subject, strokeWidth = 2.4f * u * depth, cap = StrokeCap.Round,
                )
                scope.drawCircle(rgba(tone, 0.55f * alpha), tail, subject)
            }
        }

        // Slow staggered surface ring (ambient "alive"), foreshortened on the limb so
        // the pulse flattens into a chord instead of standing up like a halo.
        if (!skipHeavy) {
            // Each cell's ring phase is offset by its id hash modulo 100. Exact frames pin the
            // ring at phase 0.45.
            val phase = if (reduced) {
                0.45f
            } else {
                ((now * 0.35f) + (abs(fnv(cell.id)) % 100) / 100f) % 1f
            }
            // The ring grows by 14 units and fades to clear over each cycle of about 2.9 s (1 /
            // 0.35).
            val pr = dotRadius + 2f * u + 14f * phase * u * depth
            surfaceRing(scope, cx, cy, radius, center, z, pr, rgba(tone, 0.6f * (1f - phase) * alpha), 1.3f * u)
        }

        // The home cell gets a steady extra ring.
        if (cell.home) surfaceRing(scope, cx, cy, radius, center, z, dotRadius + 5f * u, rgba(OURS_RING_RGB, 0.85f * alpha), 1.5f * u)
    }

    // Soft glow that feathers to transparent, then a solid core + bright highlight
    // so small dots read as points of light without dark bounding boxes.
    scope.drawCircle(
        Brush.radialGradient(listOf(rgba(tone, 0.75f * alpha), rgba(tone, 0f)), center = center, radius = dotRadius * 2.4f),
        radius = dotRadius * 2.4f, center = center,
    )
    // While flashing, the core uses the highlight colour and swells by up to 2 units.
    val core = if (flash > 0f) LoftColors.highlight.copy(alpha = alpha) else rgba(tone, alpha)
    scope.drawCircle(core, dotRadius + flash * 2f * u, center)
    scope.drawCircle(
        Color(255, 255, 255, (alpha * 0.85f * 255).toInt()),
        dotRadius * 0.42f, Offset(center.x - dotRadius * 0.15f, center.y - dotRadius * 0.15f),
    )

    return dotRadius
}

/// RGB triple for a cell by its game state.
private fun tone(cell: GlobeCell): Triple<Int, Int, Int> = when {
    // Standby is tested first, so a cell on standby reads offline even if it is home or online.
    cell.shield == ShieldState.STANDBY -> OFFLINE_RGB
    cell.home -> OURS_RGB
    cell.online -> ONLINE_RGB
    else -> OFFLINE_RGB
}

// Draws a cluster orb (halo, pulse ring, body, rim, member count, home ring and shield badge)
// and returns the orb's radius in pixels.
private fun drawOrb(
    compact: Boolean,
    px: Float,
    scope: DrawScope,
    reduced: Boolean,
    t: Float,
    measurer: TextMeasurer,
    cellsByKey: Map<String, GlobeCell>,
    globeRadius: Float,
    tiltX: Float,
    tiltY: Float,
    motion: GlobeMotion,
    cluster: GlobeCluster,
    cell: GlobeCell,
    at: Offset,
    glow: Float,
): Float {
    // Any live or home member lights the orb; otherwise it stays in the offline tone.
    val rgb = if (cluster.members.any { liveCell(cellsByKey[it]) || cellsByKey[it]?.home == true }) {
        // A lit cluster whose seed alone is offline takes the online tone instead, so the orb
        // still reads as lit.
        tone(cell).let { if (it == OFFLINE_RGB) ONLINE_RGB else it }
    } else {
        OFFLINE_RGB
    }
    // The orb radius grows with the log of the member count. 2 members give 10.8dp, 20 give about
    // 16.8dp, and the radius is capped at 52% of the cluster radius.
    val r = min(clusterRadiusDp(compact) * 0.52f, ln(cluster.size.toFloat()) * 2.6f + 9f) * px

    val haloRadius = 2.8f * r + 10f * glow * px
    scope.drawCircle(
        brush = Brush.radialGradient(
            0f to rgba(rgb, 0.3f * glow + 0.34f),
            0.45f to rgba(rgb, 0.12f),
            1f to rgba(rgb, 0f),
            center = at,
            radius = haloRadius,
        ),
        radius = haloRadius,
        center = at,
    )

    if (!reduced) {
        // Each cluster's pulse is phase-shifted by its seed so they don't beat in unison.
        val phase = (0.25f * t + abs(fnv(cluster.seed)) % 100 / 100f) % 1f
        // drawGlobe passes the screen centre y as tiltX and x as tiltY, so these arguments hand
        // the true centre to surfaceRing. The pulse repeats every 4 s.
        surfaceRing(
            sphereRadius = globeRadius, scope = scope, cy = tiltX, cx = tiltY, center = at, z = cluster.z,
            radius = px * 2f + r + 12f * phase * px,
            color = rgba(rgb, (1f - phase) * 0.45f),
            strokePx = px * 1.2f,
        )
    }

    // The highlight brightens each channel by 90 to 120, capped at 255. The edge stop darkens each
    // channel to a fifth or a quarter.
    val highlight = Color(
        min(255, rgb.first + 120),
        min(255, rgb.second + 90),
        min(255, rgb.third + 90),
    )
    scope.drawCircle(
        brush = Brush.radialGradient(
            0f to highlight,
            0.5f to rgba(rgb, 0.95f),
            1f to Color(rgb.first / 5, rgb.second / 5, rgb.third / 4),
            center = Offset(at.x - 0.35f * r, at.y - 0.4f * r),
            radius = r * 1.35f,
        ),
        radius = r,
        center = at,
    )
    scope.drawCircle(
        color = Color(255, 255, 255, 90),
        radius = r,
        center = at,
        style = Stroke(width = px * 0.9f),
    )

    // Counts above 99 drop to 9sp so three digits fit inside the orb.
    val count = measurer.measure(
        cluster.size.toString(),
        monoStyle(Color.White, if (cluster.size > 99) 9f else 10.5f),
        maxLines = 1,
    )
    scope.drawText(
        count,
        topLeft = Offset(at.x - count.size.width / 2f, at.y - count.size.height / 2f),
    )

    // A steady home ring is drawn when any member is the home cell.
    if (cluster.members.any { cellsByKey[it]?.home == true }) {
        surfaceRing(
            sphereRadius = globeRadius, scope = scope, cy = tiltX, cx = tiltY, center = at, z = cluster.z,
            radius = r + 4f * px,
            color = rgba(OURS_RING_RGB, 0.9f),
            strokePx = px * 1.6f,
        )
    }

    // The first member holding a shield sets the badge, drawn at the orb's upper right.
    val shield = cluster.members.firstNotNullOfOrNull { cellsByKey[it]?.shield }
    if (shield != null) {
        val lift = 0.85f * r
        scope.drawShield(
            Offset(at.x + lift, at.y - lift),
            0.4f, true, shield, motion, t, 0f, true, true, 0f, null,
        )
    }
    return r
}

// Label text for a cluster and the total AI hosts among its members.
private fun labelFor(
    cellsByKey: Map<String, GlobeCell>,
    words: GlobeWords,
    cluster: GlobeCluster,
): Pair<String, Int> {
    // getValue requires the seed to be present in the map. The AI count is summed over all
    // members.
    val seed = cellsByKey.getValue(cluster.seed)
    val ai = cluster.members.sumOf { cellsByKey[it]?.aiHosts ?: 0 }
    // Multi-member clusters are labelled by size alone. The seed's own label is used only for a
    // lone cell.
    if (cluster.size > 1) return words.cluster(cluster.size) to ai
    val text = seed.shield?.let {
        if (it == ShieldState.STANDBY) "${seed.label} \u00b7 ${words.standby}" else seed.label
    } ?: seed.label
    return text to ai
}

/**
 * Shield holders other than standby get no status word, so their chips show only the label.
 */
private fun statusWord(words: GlobeWords, cell: GlobeCell): String? = when {
    cell.shield == ShieldState.STANDBY -> words.standby
    cell.shield != null -> null
    cell.home -> words.you
    cell.online -> words.online
    else -> words.offline
}

// Measures, places and draws the label pills (with leader lines where the placer asks for them)
// and records the keys of every label that was placed.
private fun drawLabels(
    px: Float,
    width: Float,
    height: Float,
    scope: DrawScope,
    drawnKeys: HashSet<String>,
    measurer: TextMeasurer,
    labelSize: Float,
    words: GlobeWords,
    reqs: List<Req>,
    obstacles: List<Box4>,
    limit: Int,
) {
    // Nothing is measured when there are no requests or the budget is zero.
    if (reqs.isEmpty() || limit <= 0) return
    val padX = 5f * px
    val padY = 2.5f * px

    val measured = reqs.map { req ->
        val main = measurer.measure(
            req.text,
            monoStyle(stage(237, 228, 211, (req.alpha * 255).toInt()), labelSize),
            maxLines = 1,
        )
        val aiText = if (req.ai > 0) {
            measurer.measure(
                words.ai(req.ai),
                monoStyle(GLOBE_AI_VIOLET.copy(alpha = req.alpha), labelSize),
                maxLines = 1,
            )
        } else {
            null
        }
        Triple(req, main, aiText)
    }

    // Pill width is the main text plus any AI text, with a 6dp gap between them. Height is the
    // taller of the two. Both include padding.
    val requests = measured.map { (req, main, aiText) ->
        val w = main.size.width + (if (aiText != null) aiText.size.width + px * 6f else 0f)
        LabelRequest(
            req.key,
            req.at.x,
            req.at.y,
            w + padX * 2,
            max(main.size.height, aiText?.size?.height ?: 0) + 2 * padY,
            req.gap,
        )
    }

    // placeLabels chooses positions within the canvas around the obstacles, up to the limit,
    // keeping a 4dp margin. Requests it drops are simply not drawn.
    val placed = placeLabels(requests, obstacles, width, height, limit, px * 4f)
    val byKey = placed.associateBy { it.key }

    for ((req, main, aiText) in measured) {
        val label = byKey[req.key] ?: continue
        if (label.leader) {
            // Leader runs from just outside the anchor to the nearest edge of the pill.
            val endX = label.cx.coerceIn(label.left, label.left + label.w)
            val endY = if (label.cy > req.at.y) label.top else label.top + label.h
            val dx = endX - req.at.x
            val dy = endY - req.at.y
            val len = hypot(dx, dy).coerceAtLeast(1f)
            scope.drawLine(
                color = stage(201, 188, 156, (req.alpha * 150).toInt()),
                start = Offset(
                    req.at.x + dx / len * req.gap * 0.8f,
                    req.at.y + dy / len * req.gap * 0.8f,
                ),
                end = Offset(endX, endY),
                strokeWidth = px * 0.8f,
            )
        }
        scope.drawRoundRect(
            color = stage(18, 17, 16, (req.alpha * 190).toInt()),
            topLeft = Offset(label.left, label.top),
            size = Size(label.w, label.h),
            cornerRadius = CornerRadius(label.h / 2),
        )
        scope.drawRoundRect(
            color = stage(201, 188, 156, (req.alpha * 60).toInt()),
            topLeft = Offset(label.left, label.top),
            size = Size(label.w, label.h),
            cornerRadius = CornerRadius(label.h / 2),
            style = Stroke(width = px * 0.8f),
        )
        scope.drawText(main, topLeft = Offset(label.left + padX, label.top + padY))
        aiText?.let {
            scope.drawText(
                it,
                topLeft = Offset(label.left + padX + main.size.width + px * 6f, label.top + padY),
            )
        }
    }
    // Records every key that was actually placed, for the caller's set.
    drawnKeys.addAll(byKey.keys)
}

/**
 * The label and status word are joined with a middle dot. Either part may be missing.
 */
private fun chipText(words: GlobeWords, cell: GlobeCell): String =
    listOfNotNull(cell.label, statusWord(words, cell)).joinToString(" · ")

/**
 * AI host text shows only for cells without a shield and with at least one host.
 */
private fun aiText(words: GlobeWords, cell: GlobeCell): String? =
    if (cell.shield == null && cell.aiHosts > 0) words.ai(cell.aiHosts) else null

private fun chipRect(
    originX: Float,
    pad: Float,
    grid: ChipGrid,
    cellW: Float,
    gap: Float,
    originY: Float,
    top: Float,
    cellH: Float,
    index: Int,
): Rect {
    // Slots run row-major. With three columns, index 4 lands in column 1, row 1.
    val left = originX + pad + (index % grid.cols) * (cellW + gap)
    val y = originY + pad + top + (index / grid.cols) * (cellH + gap)
    return Rect(left, y, left + cellW, y + cellH)
}

/**
 * Clears the text and bubble state, then flies the camera to the given point.
 */
private fun flyCamera(
    camera: GlobeCamera,
    fs: FloatArray,
    z: Boolean,
    function: (AppHaptic) -> Unit,
    text: MutableState<String?>,
    bubble: MutableState<GlobeBubble?>,
    l: Long,
    tick: MutableIntState,
) {
    text.value = null
    bubble.value = null
    // The fly-in zooms to at least 1.6 and keeps any higher zoom already set.
    camera.flyToPoint(fs[0], fs[1], fs[2], max(camera.zoom, 1.6f), camNow(l), z)
    if (z) if (camera.step(camNow(l), 0f)) function(AppHaptic.SELECT)
    bump(z, tick)
}

/**
 * Draws a shield mark, with glow, beam and pulse ring when it is bright enough, and eases a single
 * shared shield level in motion.
 */
private fun DrawScope.drawShield(
    at: Offset,
    z: Float,
    front: Boolean,
    state: ShieldState,
    motion: GlobeMotion,
    t: Float,
    dt: Float,
    reduced: Boolean,
    compact: Boolean,
    flash: Float,
    beam: Offset? = null,
) {
    val p = 1.dp.toPx()
    val rawTarget = if (state == ShieldState.STANDBY) 0.18f else 1f
    // The shield level eases toward its target unless motion is reduced or the level is unset.
    val target = if (reduced || motion.shieldLevel < 0f) rawTarget else motion.shieldLevel + (rawTarget - motion.shieldLevel) * min(1f, dt * 0.7f)
    // motion holds one shield level that every shield drawn in the frame reads and overwrites.
    // Calls with reduced set snap it to their target. At dt 0.016 the easing moves about 1.1% of
    // the gap per call.
    motion.shieldLevel = target
    // Standby eases toward 0.18, below the 0.3 threshold, so it ends on the dashed outline branch.
    val fade = if (front) target else target * 0.35f
    // Worked example: a front shield at z = 1, not compact, has a radius of 12 × 1.1 = 13.2dp.
    val r = 12f * p * (if (front) 0.85f + z * 0.25f else 0.7f) * (if (compact) 0.85f else 1f)

    if (front && fade > 0.3f) {
        val pulse = 0.75f + (if (reduced) 0f else sin(t * 1.6f) * 0.25f)
        val edge = stage(
            201,
            164,
            92,
            ((pulse * 0.6f + flash * 0.4f) * fade * 255f).toInt().coerceIn(0, 255),
        )
        val haloStops = arrayOf(
            0f to edge,
            0.35f to stage(
                201,
                164,
                92,
                (pulse * 0.22f * fade * 255f).toInt().coerceIn(0, 255),
            ),
            1f to stage(201, 164, 92, 0),
        )
        drawCircle(
            brush = Brush.radialGradient(*haloStops, center = at, radius = r * 5.2f),
            radius = r * 5.2f,
            center = at,
        )

        // A beam is drawn only when its end lies more than 2dp from the shield.
        if (beam != null && (beam - at).getDistance() > 2f * p) {
            val core = stage(232, 211, 164, (0.95f * fade * 255f).toInt())
            drawLine(
                brush = Brush.linearGradient(listOf(core, stage(201, 164, 92, 0)), start = at, end = beam),
                start = at,
                end = beam,
                strokeWidth = 3.2f * p,
                cap = StrokeCap.Round,
            )
        }

        // The ring cycle repeats every 2.5 s, and exact mode pins it at 0.3.
        val cycle = if (reduced) 0.3f else (t * 0.4f) % 1f
        drawCircle(
            color = stage(201, 164, 92, ((1f - cycle) * 0.45f * fade * 255f).toInt()),
            radius = r * 1.2f + cycle * r * 2.2f,
            center = at,
            style = Stroke(width = 1.4f * p),
        )
    }

    // The body uses a top-to-bottom gradient, turning white at the top while flashing. A half-size
    // outline is drawn inside it.
    val shield = shieldPath(r, at, 1f)
    if (fade > 0.3f) {
        val body = listOf(
            if (flash > 0f) Color.White else SealColors.shieldTop,
            SealColors.shieldBottom,
        )
        drawPath(
            shield,
            brush = Brush.verticalGradient(body, startY = at.y - r, endY = at.y + r),
            alpha = fade,
        )
        drawPath(
            shield,
            color = stage(201, 164, 92, (fade * 0.9f * 255f).toInt()),
            style = Stroke(width = 1.3f * p),
        )
        drawPath(
            shieldPath(r, at, 0.5f),
            color = Color(255, 255, 255, (fade * 0.6f * 255f).toInt()),
            style = Stroke(width = 1.1f * p),
        )
    } else {
        // Below the threshold only a dashed outline is drawn, dimmer when the shield faces away.
        val op = if (front) 1f else 0.4f
        drawPath(
            shield,
            color = stage(201, 164, 92, (op * 0.55f * 255f).toInt()),
            style = Stroke(
                width = 1.2f * p,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f * p, 3f * p)),
            ),
        )
    }
}

// Shield outline centred on [at]; [f1] scales the size [f].
private fun shieldPath(f: Float, at: Offset, f1: Float): Path {
    // The outline is 0.86 × size wide on each side of centre. It runs from a top point at y − size
    // to a bottom point at y + size, with curved shoulders between.
    val f2 = 0.86f * f * f1
    val f3 = f * f1
    val x = at.x
    val y = at.y
    val path = Path()
    val f4 = y - f3
    path.moveTo(x, f4)
    val f5 = f2 * 0.55f
    val f6 = x + f2
    val f7 = y - 0.72f * f3
    val f8 = y - 0.78f * f3
    path.cubicTo(x + f5, f8, f6, f7, f6, f7)
    val f9 = y + 0.02f * f3
    path.lineTo(f6, f9)
    val f10 = y + 0.58f * f3
    val f11 = f2 * 0.42f
    val f12 = y + 0.88f * f3
    path.cubicTo(f6, f10, x + f11, f12, x, y + f3)
    val f13 = x - f2
    path.cubicTo(x - f11, f12, f13, f10, f13, f9)
    path.lineTo(f13, f7)
    path.cubicTo(f13, f7, x - f5, f8, x, f4)
    path.close()
    return path
}

/**
 * The particle count drops for compact layouts and for low-memory devices. Both together give 420,
 * against 1300 with neither.
 */
fun particleBudget(lowRam: Boolean, compact: Boolean): Int {
    if (compact && lowRam) {
        return 420
    }
    if (compact) {
        return 760
    }
    if (lowRam) {
        return 700
    }
    return 1300
}

private fun setHitCount(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readFanPositions(state: State<Map<String, FloatArray>>): Map<String, FloatArray> = state.value
