package com.renvotro.midnightmessenger.signal

import java.security.MessageDigest
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Animated layout of the mesh view: one node per peer id plus two gateway nodes. Each peer's
 * target spot comes from a SHA-256 of its id and the random source is seeded from the id set,
 * so the same ids give the same layout. Nodes drift towards their targets, keep a minimum gap
 * from each other, and weighted pings travel along the links.
 */
class MeshSim(ids: List<String>) {
    val n = ids.size                                          // peers
    private val total = n + 2
    val x = FloatArray(total)
    val y = FloatArray(total)
    private val vx = FloatArray(total)
    private val vy = FloatArray(total)
    private val tx = FloatArray(total)
    private val ty = FloatArray(total)
    val phase = FloatArray(total)
    var time = 0f
        private set
    private var nextShift = 3f
    private var nextPing = 0.3f
    private val random: Random
    private val minGap: Float
    val pingLink = IntArray(MAX_PINGS) { -1 }
    val pingStart = FloatArray(MAX_PINGS)
    val pingDur = FloatArray(MAX_PINGS)
    val pingReverse = BooleanArray(MAX_PINGS)

    companion object {
        private const val MAX_PINGS = 18

        // Reads bytes i and i+1 as a big-endian 16-bit value scaled to 0..1, e.g. 0x80,0x00 gives
        // 32768/65535 ≈ 0.5.
        private fun unit(b: ByteArray, i: Int): Float =
            (((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)) / 65535f
    }

    init {
        // The seed depends on id order as well as the ids, so the same list in the same order
        // replays the same shifts and pings.
        random = Random(hash64(ids.joinToString(",")))
        // Gap shrinks as nodes are added: 6 peers give 0.62/√8 ≈ 0.22, no peers give 0.44 clamped
        // to 0.28, and 21 peers give 0.129 raised to 0.13.
        minGap = (0.62f / sqrt((n + 2).toFloat())).coerceIn(0.13f, 0.28f)
        val md = MessageDigest.getInstance("SHA-256")
        for (i in 0 until n) {
            val bs = md.digest("mesh:${ids[i]}".toByteArray())
            tx[i] = 0.10f + unit(bs, 0) * 0.80f              // hash-derived spot
            ty[i] = 0.12f + unit(bs, 2) * 0.70f              // scattered, not a line
            phase[i] = unit(bs, 4) * 2f * PI.toFloat()
        }
        tx[n] = 0.07f;     ty[n] = 0.92f                     // left gateway
        tx[n + 1] = 0.93f; ty[n + 1] = 0.08f                 // right gateway — kept apart: far ends
        // Spread the targets before copying them to positions, so nodes start apart instead of
        // pushing off each other in the first frames.
        relax(400)
        for (i in 0 until total) { x[i] = tx[i]; y[i] = ty[i] }
    }

    private var linkWeights = IntArray(0)
    private var weightSum = 0


    /** a stop ref (peer index, or -1 LEFT / -2 RIGHT) onto a node index */
    fun slot(stop: Int): Int = when (stop) { -1 -> n; -2 -> n + 1; else -> stop }

    /** Update the per-link ping weights: a down link weighs 0, an up one
     *  packets × 2 + 1, plus 1 when reported. Pings on links past the new set are cleared. */
    fun setLinks(links: List<MeshLink>) {
        linkWeights = IntArray(links.size) { i ->
            val l = links[i]
            // For example, an up, reported link whose packetsFor gives 2 weighs 2 × 2 + 1 + 1 = 6.
            if (!l.up) 0 else packetsFor(l.total) * 2 + 1 + if (l.reported) 1 else 0
        }
        weightSum = linkWeights.sum()
        // Clear pings whose link index no longer exists so none points past the new list.
        for (j in 0 until MAX_PINGS) if (pingLink[j] >= links.size) pingLink[j] = -1
    }

    private fun relax(rounds: Int) {
        repeat(rounds) {
            var moved = false
            for (a in 0 until total) for (b in a + 1 until total) {
                if (a >= n && b >= n) continue                        // the two gateways may sit far apart
                val dx = tx[b] - tx[a]; val dy = ty[b] - ty[a]
                val d = sqrt(dx * dx + dy * dy)
                if (d >= minGap) continue
                // Coincident nodes have no direction, so one is derived from the pair's indices to
                // part them the same way each run.
                val ux = if (d < 1e-4f) cos(a * 1.7f + b) else dx / d
                val uy = if (d < 1e-4f) sin(a * 1.7f + b) else dy / d
                val push = (minGap - d) * 0.5f
                // A gateway has weight 0, so the peer takes the push twice over and alone opens
                // the whole gap.
                val wa = if (a < n) (if (b >= n) 2f else 1f) else 0f      // gateways stay put
                val wb = if (b < n) (if (a >= n) 2f else 1f) else 0f
                tx[a] -= ux * push * wa; ty[a] -= uy * push * wa
                tx[b] += ux * push * wb; ty[b] += uy * push * wb
                moved = true
            }
            for (i in 0 until n) {
                tx[i] = tx[i].coerceIn(0.08f, 0.92f)
                ty[i] = ty[i].coerceIn(0.10f, 0.84f)
            }
            // Stops early once a round finds no pair closer than the gap.
            if (!moved) return
        }
    }

    fun step(dt: Float) {
        time += dt
        // nextInt(0) would throw, so shifts need at least one peer.
        if (n > 0 && time >= nextShift) {                             // a node shifts to a new mesh spot
            val i = random.nextInt(n)
            tx[i] = 0.10f + random.nextFloat() * 0.80f
            ty[i] = 0.12f + random.nextFloat() * 0.70f
            relax(30)
            nextShift = time + 3.5f + random.nextFloat() * 3f
        }
        for (i in 0 until n) {
            // Spring towards the target, damped by velocity so nodes settle rather than oscillate.
            var ax = (tx[i] - x[i]) * 2.2f - vx[i] * 2.4f
            var ay = (ty[i] - y[i]) * 2.2f - vy[i] * 2.4f
            for (j in 0 until total) {                                // separation from all nodes
                if (j == i) continue
                val dx = x[i] - x[j]; val dy = y[i] - y[j]
                val d2 = dx * dx + dy * dy
                val r = minGap * 0.8f
                // Nearly coincident nodes are skipped to avoid dividing by a near-zero distance.
                if (d2 < r * r && d2 > 1e-6f) {
                    val d = sqrt(d2)
                    val push = r - d
                    ax += dx / d * push * 6f; ay += dy / d * push * 6f
                }
            }
            vx[i] += ax * dt; vy[i] += ay * dt
            x[i] = (x[i] + vx[i] * dt).coerceIn(0.05f, 0.95f)
            y[i] = (y[i] + vy[i] * dt).coerceIn(0.06f, 0.90f)
        }
        // nextInt(0) would throw, so no pings start while every link weighs 0.
        if (weightSum > 0 && time >= nextPing) {                      // dot lanes: up to 18 glide at once
            var slot = -1
            for (j in 0 until MAX_PINGS)
                // Reuse an empty or finished lane; with all 18 busy no ping starts, but the next
                // try is still scheduled.
                if (pingLink[j] < 0 || time - pingStart[j] > pingDur[j]) { slot = j; break }
            if (slot >= 0) {
                var pick = random.nextInt(weightSum)                  // weighted pick over active links
                var li = 0
                // Walks the cumulative weights: for [0, 3, 2], picks 0–2 land on link 1 and 3–4 on
                // link 2, so a zero-weight link is never picked.
                while (li < linkWeights.size - 1 && pick >= linkWeights[li]) { pick -= linkWeights[li]; li++ }
                pingLink[slot] = li
                pingStart[slot] = time
                pingDur[slot] = 0.9f + random.nextFloat() * 0.9f      // 0.9–1.8 s per edge
                pingReverse[slot] = random.nextBoolean()              //   direction varies
            }
            nextPing = time + 0.25f + random.nextFloat() * 0.45f
        }
    }

    /** the current route as a drawn-link sequence, and the cycle it belongs to */
    var pathCycle = Long.MIN_VALUE
    var path: IntArray = IntArray(0)
}
