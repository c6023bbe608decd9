package com.renvotro.midnightmessenger.signal

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.renvotro.midnightmessenger.ui.LoftColors
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private val OURS_RGB = LoftColors.ours.rgbTriple()

private val OURS_RING_RGB = LoftColors.oursRing.rgbTriple()

private val ONLINE_RGB = LoftColors.online.rgbTriple()

private val OFFLINE_RGB = LoftColors.offline.rgbTriple()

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
    // Both inputs are read into locals or consumed before any write to out, so out may be the same
    // array as p.
    val x = p[0]
    val x1 = p[2] * cosY - x * sinY
    val y = p[1]
    out[0] = cx + (x * cosY + p[2] * sinY) * radius * scale
    // Screen y grows downward, so the view-space y is subtracted from cy.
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
    // Rings take steps + 1 samples so the last one, at +180°, lands on the first and closes the
    // ring. Meridians take half as many, pole to pole.
    val steps = 96
    // Rings stop at ±75°, since a ring at ±90° would shrink to a single point.
    for (lat in -75..75 step 15) {
        lineOf(m, front, this, out, cosY, sinY, cosX, sinX, cx, radius, cy, steps + 1) { i ->
            unitVector(lat.toFloat(), -180f + 360f * i / steps)
        }
    }
    // The range excludes 180 because that meridian is the same line as -180.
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
    var penDown = false
    for (i in 0 until count) {
        val p = project(m, cosY, sinY, cosX, sinX, cx, radius, cy, pointAt(i), 1f, out)
        if (front != (p[2] < 0f)) {
            // The next visible sample starts a new subpath with moveTo, so no segment bridges the
            // horizon.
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
    // Rounding can push the dot product of unit vectors just past ±1, which would make acos return
    // NaN.
    val angle = acos(dot3(a, b).coerceIn(-1f, 1f))
    // The angle is in radians. A 30° chord (0.52) bows by 0.047, and from about 64° (1.11) up the
    // bow stays at 0.1.
    val bow = min(0.1f, 0.09f * angle) // deeper for longer chords, capped
    val front = Path()
    val back = Path()
    var onFront = false
    var onBack = false
    val samples = 24
    for (i in 0..samples) {
        val t = i.toFloat() / samples
        slerp(a, b, t, slerpBuf)
        val scale = 1f + bow * sin(Math.PI.toFloat() * t)
        val p = project(m = out, cosY = cosY, sinY = sinY, cosX = cosX, sinX = sinX, cx = cx, radius = radius, cy = cy, p = slerpBuf, scale = scale, out = projBuf)
        // On a crossing, the other path starts fresh with moveTo, so one segment at the silhouette
        // is left out of both. An arc that crosses more than once adds more subpaths to each path.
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
    // The loop stops at the first leg whose end reaches d. It is capped at cum.size - 2 so s + 1
    // stays a valid index, which needs at least two points. With cum = [0, 1, 3] and d = 2 it
    // lands on s = 1, at fraction 0.5.
    val d = atDist.coerceIn(0f, j.total)
    var s = 0
    while (s < j.cum.size - 2 && j.cum[s + 1] < d) s++
    val span = j.cum[s + 1] - j.cum[s]
    // A zero-length leg, from duplicate points, jumps to its end instead of dividing by zero.
    val u = easeProgress(if (span > 0f) (d - j.cum[s]) / span else 1f)
    // The bow uses the leg's own angle with the same formula as arcPaths, so the moving point
    // rides the drawn arc.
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
    val at = motion.flashes[id] ?: return 0f
    // With now - at = 0.45 this gives 0.5, and it reaches 0 at 0.9.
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
    // The floor of 0.22 keeps a ring on the limb from collapsing into a line.
    val squash = z.coerceIn(0.22f, 1f)
    if (squash > 0.97f || sphereRadius < 1f) { scope.drawCircle(color, radius, center, style = Stroke(strokePx)); return }
    // Turning the canvas to the radial direction lets the x-scale squash the ring along the line
    // toward the sphere's centre.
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
        // The size is restored along with the canvas, so draws after this see the size they saw
        // before.
        ctx.size = size
    }
}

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
        val tetherAt = tether?.let {
            val p = project(m, cosY, sinY, cosX, sinX, cx, radius, cy, it, scale = 1.16f, out = FloatArray(3))
            Offset(p[0], p[1])
        }
        scope.drawShield(center, z, front, shield, motion, now, dtSec, reduced, compact, flash, tetherAt)
        // Shield footprint, larger than any dot radius.
        return 13f * u
    }

    // Home wins over online. Shielded cells, standby included, have already returned above.
    val tone = if (cell.home) OURS_RGB else if (cell.online) ONLINE_RGB else OFFLINE_RGB
    // Offline cells draw a neutral fill ringed in their tone; lit cells get a glow
    // and a bright core. Home dots are larger; size tapers with depth and on the
    // compact card.
    val lit = cell.online || cell.home
    // A front home dot at z = 1, u = 1 and depth = 1 gives 5.6 × 1.1 = 6.16. A back-face plain dot
    // gives 4.5 × 0.7 = 3.15.
    val dotRadius =
        (if (cell.home) 5.6f else 4.5f) *
        (if (front) 0.8f + 0.3f * z else 0.7f) * u * (if (compact) 0.85f else 1f) * depth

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
            val dist = (subject - center).distance
            val tail = u * 1.5f
            // When the anchor projects within the tail of the dot, no line or end dot is drawn.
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
            // Reduced motion freezes the ring at a fixed phase. Otherwise the hash offsets each
            // cell by 0..0.99 of a cycle, and one cycle takes 1 / 0.35 ≈ 2.86 units of now.
            val phase = if (reduced) {
                0.45f
            } else {
                ((now * 0.35f) + (abs(fnv(cell.id)) % 100) / 100f) % 1f
            }
            // The ring grows as phase rises while its alpha falls to zero at phase 1.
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
    // During a flash the core switches to the highlight colour and grows by up to 2u.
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
    // Standby is checked first, so a home cell on standby reads as offline, matching liveCell.
    cell.shield == ShieldState.STANDBY -> OFFLINE_RGB
    cell.home -> OURS_RGB
    cell.online -> ONLINE_RGB
    else -> OFFLINE_RGB
}
