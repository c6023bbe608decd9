package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Pure placement maths for the loft globe: clustering of projected markers, cluster separation,
 * label ordering and placement, cluster fans and a few small layout helpers.
 */

const val FAN_RING_MAX = 8
const val GLOBE_MAX_JOURNEYS = 2
const val GLOBE_SPIN = 0.03f

/**
 * Greedy on-screen clustering: seed by priority (then id) and absorb any other unpinned marker of the
 * same hemisphere within [radius]. Front and back hemispheres are clustered separately, front first.
 * Deterministic for a given input → no flicker frame-to-frame.
 */
internal fun clusterOnScreen(
    points: List<DeclutterPoint>,
    radius: Float,
): List<GlobeCluster> {
    val out = ArrayList<GlobeCluster>()
    for (front in booleanArrayOf(true, false)) {
        // A marker at exactly z = 0 goes to the back pool.
        val pool = points.filter { (it.z > 0f) == front }
        val order = pool
            .sortedWith(
                compareBy<DeclutterPoint> { it.priority }
                    .thenBy { it.id },
            )
        val assigned = HashSet<String>()
        class Group(val seed: DeclutterPoint, val members: ArrayList<DeclutterPoint>)
        val groups = ArrayList<Group>()
        for (p in order) {
            if (p.id in assigned) continue
            assigned.add(p.id)
            val g = Group(p, arrayListOf(p))
            for (q in order) {
                // Pinned markers are never absorbed, but they can still seed their own group. The
                // seed itself is skipped here because it is already assigned.
                if (q.id in assigned || q.pinned) continue
                val d = hypot(q.x - p.x, q.y - p.y)
                if (d <= radius) {
                    assigned.add(q.id)
                    g.members.add(q)
                }
            }
            groups.add(g)
        }
        // Merge groups whose seeds overlap (unless the absorbed seed is pinned), restarting after
        // each merge until no overlapping pair remains.
        var merged = true
        while (merged) {
            merged = false
            // Removing j shifts the indices, so the scan restarts from the start after every
            // merge. Only seed distance counts, and the absorbed group's members move with it.
            outer@ for (i in groups.indices) for (j in i + 1 until groups.size) {
                val a = groups[i]; val b = groups[j]
                if (b.seed.pinned) continue
                if (hypot(a.seed.x - b.seed.x, a.seed.y - b.seed.y) <= radius) {
                    a.members.addAll(b.members)
                    groups.removeAt(j)
                    merged = true
                    break@outer
                }
            }
        }
        for (g in groups) {
            // The seed always comes first. The `!==` identity check keeps it from being listed
            // twice.
            val memberIds = (listOf(g.seed) + g.members.filter { it !== g.seed }
                .sortedWith(
                    compareBy<DeclutterPoint> { it.priority }
                        .thenBy { it.id },
                ))
                .map { it.id }
            out.add(GlobeCluster(g.seed.id, memberIds, g.seed.x, g.seed.y, g.seed.z, g.seed.priority))
        }
    }
    return out
}

/**
 * Push overlapping front clusters apart on screen towards at least [minSep] px between centres,
 * over [rounds] relaxation rounds.
 */
fun separateClusters(
    clusters: List<GlobeCluster>,
    minSep: Float,
    rounds: Int = 4,
): List<GlobeCluster> {
    val xs = FloatArray(clusters.size) { clusters[it].x }
    val ys = FloatArray(clusters.size) { clusters[it].y }
    repeat(rounds) {
        for (i in clusters.indices) for (j in i + 1 until clusters.size) {
            if (!clusters[i].front || !clusters[j].front) continue
            var dx = xs[j] - xs[i]; var dy = ys[j] - ys[i]
            var d = hypot(dx, dy)
            if (d >= minSep) continue
            // Coincident centres have no direction, so they are pushed apart along +x instead of
            // dividing by zero.
            if (d < 0.01f) { dx = 1f; dy = 0f; d = 1f }
            // Each centre moves half the deficit. With minSep 20 and d 12, each moves 4, so the
            // pair ends 20 apart. A later pair can undo this, which is why several rounds run.
            val push = (minSep - d) / 2f
            xs[i] -= dx / d * push; ys[i] -= dy / d * push
            xs[j] += dx / d * push; ys[j] += dy / d * push
        }
    }
    // Clusters that did not move keep their original instance.
    return clusters.mapIndexed { i, c ->
        if (xs[i] == c.x && ys[i] == c.y) c else GlobeCluster(c.seed, c.members, xs[i], ys[i], c.z, c.priority)
    }
}

/**
 * Order front clusters so the most important ones get their labels first when the label budget is
 * exhausted: lower priority first, then larger clusters, then nearer depth, then seed id.
 */
fun labelOrder(clusters: List<GlobeCluster>): List<GlobeCluster> =
    clusters.filter { it.front }.sortedWith(
        compareBy<GlobeCluster> { it.priority }
            .thenByDescending { it.size }
            .thenByDescending { it.z }
            .thenBy { it.seed },
    )

/**
 * Place labels below/above/right/left/diagonal of each marker (preferred first), avoiding the
 * viewport edge margin, already-placed labels and marker dots of other cells. Returns placements in
 * request order; labels that cannot be placed are dropped. Deterministic: identical inputs →
 * identical boxes frame-to-frame.
 */
fun placeLabels(
    requests: List<LabelRequest>,
    dots: List<Box4>,          // marker circles
    width: Float,
    height: Float,
    max: Int,
    margin: Float = 4f,
): List<PlacedLabel> {
    val placed = ArrayList<PlacedLabel>()
    val boxes = ArrayList<Box4>()
    for (req in requests) {
        if (placed.size >= max) break
        // Progressively wider rings for dense constellations: each further ring adds one gap plus
        // 0.9× the label height.
        for (ring in 1..3) {
            // With gap 6 and h 14, rings sit at 6, 24.6 and 43.2 px from the marker.
            val g = req.gap * ring + (ring - 1) * req.h * 0.9f
            val cands = listOf(
                req.x - req.w / 2f to (req.y + g),                      // below (default)
                req.x - req.w / 2f to (req.y - g - req.h),              // above
                req.x + g to (req.y - req.h / 2f),                      // right
                req.x - g - req.w to (req.y - req.h / 2f),              // left
                req.x + g * 0.7f to (req.y + g * 0.7f),                     // below-right
                req.x - g * 0.7f - req.w to (req.y + g * 0.7f),             // below-left
                req.x + g * 0.7f to (req.y - g * 0.7f - req.h),             // above-right
                req.x - g * 0.7f - req.w to (req.y - g * 0.7f - req.h),     // above-left
            )
            var chosen: PlacedLabel? = null
            for ((lx, ty) in cands) {
                val lx0 = lx; val ty0 = ty
                val box = Box4(lx0, ty0, lx0 + req.w, ty0 + req.h)
                if (lx0 < margin || ty0 < margin || box.r > width - margin || box.b > height - margin) continue
                if (boxes.any { it.hits(box, 2f) }) continue                 // never stack labels
                // The requesting marker's own dot is ignored. Dots of other markers still block
                // the label.
                if (dots.any { it.hits(box) && !it.centredOn(req.x, req.y) }) continue
                // A label placed beyond the first ring is flagged so it can be drawn differently.
                chosen = PlacedLabel(req.key, lx0, ty0, req.w, req.h, ring > 1)
                break
            }
            if (chosen != null) {
                placed.add(chosen); boxes.add(
                    Box4(chosen.left, chosen.top, chosen.left + chosen.w, chosen.top + chosen.h),
                )
                break
            }
        }
    }
    return placed
}

/**
 * Deterministic fan of a cluster: a ring that grows with member count so members keep about
 * [spacing] between centres; larger clusters use a spiral instead of an ever-wider single ring.
 * Returns offsets (px from cluster centre) in a stable order.
 */
fun fanOffsets(
    n: Int,
    spacing: Float,
    minRadius: Float,
): List<Pair<Float, Float>> {
    if (n <= 0) return emptyList()
    if (n == 1) return listOf(0f to -minRadius) // single member still gets breathing room
    // Up to FAN_RING_MAX members fan in one ring; larger clusters spiral outward.
    if (n <= 8) {
        val ring = maxOf(minRadius, spacing * n / (2f * PI.toFloat()))
        return (0 until n).map { i ->
            val ang = -PI.toFloat() / 2f + i * (2f * PI.toFloat()) / n
            cos(ang) * ring to sin(ang) * ring
        }
    }
    // Archimedean spiral with ~constant arc spacing, rotated so the first member sits at 12 o'clock.
    val out = ArrayList<Pair<Float, Float>>(n)
    var theta = -PI.toFloat() / 2f
    var r = minRadius
    repeat(n) {
        out.add(cos(theta) * r to sin(theta) * r)
        // Stepping the angle by spacing / r keeps the arc between neighbours near [spacing]. This
        // divides by r, so minRadius must be positive once n exceeds 8.
        val dtheta = spacing / r
        theta += dtheta
        // Each full turn widens r by 1.15 × spacing, so successive turns sit slightly further
        // apart than neighbours on one turn.
        r += dtheta * spacing / (2f * PI.toFloat()) * 1.15f
    }
    return out
}

/** Chip-grid size that fits the given area: at least one column and two rows. */
fun chipGrid(
    areaW: Float,
    areaH: Float,
    chipW: Float,
    chipH: Float,
    gap: Float,
): ChipGrid {
    // Counts n chips needing n·chipW + (n−1)·gap. With areaW 300, chipW 90 and gap 10, 310 / 100
    // gives 3 columns. Two rows are kept even when they do not fit.
    val cols = maxOf(1, ((areaW + gap) / (chipW + gap)).toInt())
    val rows = maxOf(2, ((areaH + gap) / (chipH + gap)).toInt())
    return ChipGrid(cols, rows, cols * rows)
}

/** Ring label side from an offset vector. */
fun ringLabelSide(dx: Float, dy: Float): Int = when {
    // Horizontal wins unless |dy| exceeds about 1.67 × |dx|. Screen y grows downward, so negative
    // dy means up.
    kotlin.math.abs(dx) >= kotlin.math.abs(dy) * 0.6f -> if (dx >= 0) 0 else 1 // right / left
    dy < 0 -> 2 // up
    else -> 3 // down
}

/**
 * Translate a fanned cluster so its full (offset + padding) bounding box stays inside the
 * viewport. Returns the (dx, dy) shift to apply to the cluster centre; (0,0) when it already fits.
 */
fun fitFan(
    cx: Float,
    cy: Float,
    offsets: List<Pair<Float, Float>>,
    pad: Float,
    width: Float,
    height: Float,
): Pair<Float, Float> {
    if (offsets.isEmpty()) return 0f to 0f
    val minX = cx + offsets.minOf { it.first } - pad
    val maxX = cx + offsets.maxOf { it.first } + pad
    val minY = cy + offsets.minOf { it.second } - pad
    val maxY = cy + offsets.maxOf { it.second } + pad
    var dx = 0f; var dy = 0f
    // When the fan fits, only the smallest shift is applied. The left and top edges are checked
    // before the right and bottom edges.
    if (maxX - minX > width) dx = width / 2f - (minX + maxX) / 2f // wider than the view: centre it
    else { if (minX < 0f) dx = -minX; else if (maxX > width) dx = width - maxX }
    if (maxY - minY > height) dy = height / 2f - (minY + maxY) / 2f
    else { if (minY < 0f) dy = -minY; else if (maxY > height) dy = height - maxY }
    return dx to dy
}

/**
 * Each seed links to its [k] most similar other seeds (by direction dot product); the
 * de-duplicated links are capped to [cap] overall, strongest first. Deterministic.
 */
fun clusterLinks(
    seeds: List<String>,
    dirs: Map<String, FloatArray>,
    k: Int,
    cap: Int,
): List<Pair<String, String>> {
    fun dot(a: FloatArray, b: FloatArray): Float =
        a[0] * b[0] + a[1] * b[1] + a[2] * b[2]
    // Seeds without a direction are ignored entirely. Each direction must have at least three
    // components.
    val order = seeds.filter { it in dirs }
    // (a, b) with a < b lexicographically to de-dup both directions of one pair.
    val pool = HashMap<String, Triple<String, String, Float>>()
    for (seed in order) {
        val d = dirs.getValue(seed)
        order.filter { it != seed }
            .sortedByDescending { dot(dirs.getValue(it), d) }
            .take(k)
            .forEach { other ->
                val (a, b) = if (seed < other) seed to other else other to seed
                val key = "$a|$b"
                // The score is symmetric, so it is stored once per unordered pair.
                if (pool[key] == null) pool[key] = Triple(a, b, dot(dirs.getValue(a), dirs.getValue(b)))
            }
    }
    // HashMap order is not stable, so ties are broken by both ids to keep the output
    // deterministic.
    return pool.values
        .sortedWith(compareByDescending<Triple<String, String, Float>> { it.third }
            .thenBy { it.first }.thenBy { it.second })
        .take(cap)
        .map { it.first to it.second }
}

/** Label for a cluster of [size] lofts, marked when it holds the home cell. */
fun clusterLabel(
    size: Int,
    hasHome: Boolean,
    context: Context? = null,
): String =
    if (hasHome) cellText(context, R.string.cell_globe_cluster_you, "$size Lofts · you", size)
    else cellText(context, R.string.cell_globe_cluster, "$size Lofts", size)

/** Cluster marker radius in dp: smaller in compact mode. */
fun clusterRadiusDp(compact: Boolean): Float = if (compact) 14f else 22f

/** Label budget for the viewport: none when compact, more when wide, fewer below 360 dp. */
fun globeLabelBudget(compact: Boolean, wide: Boolean, widthDp: Float): Int = when {
    compact -> 0
    wide -> 7
    widthDp < 360f -> 3
    else -> 4
}

/** Priority order for labels & draw order: lower number wins. */
fun globePriority(
    home: Boolean,
    shield: Boolean,
    aiHosts: Int,
    online: Boolean,
): Int = when {
    // The first matching flag wins, so a home cell that is also online still ranks 0.
    home -> 0
    shield -> 1
    aiHosts > 0 -> 2
    online -> 3
    else -> 4
}

/**
 * Fraction of particles to keep at [distance]: all at or beyond [near], falling quadratically
 * to 0.15 at zero distance.
 */
fun particleKeep(distance: Float, near: Float): Float {
    if (distance >= near) return 1f
    val f = distance / near
    // At half of [near], this keeps 0.85 × 0.25 + 0.15 = 0.3625 of the particles.
    return 0.85f * f * f + 0.15f
}
