package com.renvotro.midnightmessenger.signal

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt

/** Pure, UI-free sky maths: deterministic from `(chatId, epoch)`. */
object SkyMath {

    /** Synodic month — mean interval between new moons. */
    const val SYNODIC_DAYS: Double = 29.530588853

    /** Epoch (ms) of a known new moon: 2000-01-06 18:14 UTC. */
    const val REFERENCE_NEW_MOON_MS: Long = 947_182_440_000L

    /** Hard ceiling on background stars. */
    const val MAX_STARS: Int = 220

    private const val DAY_MS = 86_400_000.0

    /** Cycle position in [0, 1): 0 = new moon, 0.5 = full moon. Pure function of epoch. */
    fun moonPhase(epochMs: Long): Double {
        val days = (epochMs - REFERENCE_NEW_MOON_MS) / DAY_MS
        val p = days / SYNODIC_DAYS
        // Subtracting the floor keeps the phase in [0, 1) even before the reference moon, where
        // days is negative; `%` would return a negative value there.
        return p - floor(p)
    }

    /** Lit fraction [0, 1] for a phase. */
    fun illumination(phase: Double): Double = (1.0 - cos(2.0 * PI * phase)) / 2.0

    private val phaseNames = listOf(
        "New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
        "Full moon", "Waning gibbous", "Last quarter", "Waning crescent",
    )

    /**
     * Adding 0.5 rounds to the nearest eighth. For example, 0.95 gives floor(8.1) = 8, which wraps
     * to 0, "New moon".
     */
    fun phaseIndex(phase: Double): Int = floor(phase * 8.0 + 0.5).toInt() % 8

    fun phaseName(phase: Double): String = phaseNames[phaseIndex(phase)]

    /** Caption, e.g. "Waxing gibbous · 87% lit". */
    fun moonCaption(epochMs: Long): String {
        val phase = moonPhase(epochMs)
        return "${phaseName(phase)} · ${(illumination(phase) * 100).roundToInt()}% lit"
    }

    /**
     * Device time-of-day palette. Boundaries cross midnight so the deep sky is
     * the default.
     */
    fun skyTime(hour: Int, minute: Int): SkyTime {
        // This is minutes since midnight, e.g. 17:00 = 1020, which falls in DUSK.
        val m = hour * 60 + minute
        return when (m) {
            in 300 until 480 -> SkyTime.DAWN
            in 480 until 1020 -> SkyTime.DAY
            in 1020 until 1230 -> SkyTime.DUSK
            else -> SkyTime.NIGHT // 20:30–05:00
        }
    }

    /**
     * Stable seed for a chat id (FNV-1a 32-bit), so star placement is
     * deterministic across devices.
     */
    fun seed(chatId: String): Int {
        var h = 0x811C9DC5.toInt()
        for (b in chatId.toByteArray(Charsets.UTF_8)) {
            // Kotlin bytes are signed, so the mask stops non-ASCII bytes from sign-extending into
            // the upper bits.
            h = h xor (b.toInt() and 0xFF)
            // Int multiplication overflows and wraps modulo 2^32, which is the arithmetic FNV-1a
            // expects.
            h *= 0x0100_0193
        }
        return h
    }

    /** Xorshift32 PRNG (Marsaglia), seeded; fractions in [0, 1). */
    private class Rng(seed: Int) {
        /**
         * Xorshift stays at zero forever from a zero state, so a zero seed is replaced with a
         * fixed nonzero one.
         */
        private var s = if (seed != 0) seed else 0x6D2B79F5

        fun next(): Float {
            var x = s
            x = x xor (x shl 13)
            x = x xor (x ushr 17)
            x = x xor (x shl 5)
            s = x
            // int → unsigned fraction; .toLong() sign-extends, mask recovers 32 bits.
            return ((x.toLong() and 0xFFFF_FFFFL) / 4294967296.0).toFloat()
        }
    }

    /**
     * Deterministic star field for a chat: the same stars every time, every
     * device. [count] is clamped to [0, [MAX_STARS]].
     */
    fun stars(seed: Int, count: Int): List<SkyStar> {
        val rng = Rng(seed)
        val n = count.coerceIn(0, MAX_STARS)
        // Each star takes exactly five draws in this order. Reordering them moves every star.
        // Raising count keeps the earlier stars unchanged.
        return List(n) {
            SkyStar(
                x = rng.next(),
                y = rng.next(),
                size = 0.6f + rng.next() * 1.6f,
                phase = rng.next(),
                glow = 0.35f + rng.next() * 0.65f,
            )
        }
    }

    /**
     * Nearest-neighbour constellation edges among the first [hubs] stars.
     * [aspect] = width/height so links respect the true on-screen distance;
     * each hub links to its nearest other hub, de-duplicated and undirected.
     */
    fun links(stars: List<SkyStar>, hubs: Int, aspect: Float = 1f): List<Pair<Int, Int>> {
        val edges = LinkedHashSet<Pair<Int, Int>>()
        val h = minOf(hubs, stars.size)
        for (i in 0 until h) {
            var best = -1
            var bestD2 = Float.MAX_VALUE
            for (j in 0 until h) {
                if (j == i) continue
                val dx = (stars[i].x - stars[j].x) * aspect
                val dy = stars[i].y - stars[j].y
                val d2 = dx * dx + dy * dy
                // The strict comparison means a tie goes to the lowest index j.
                if (d2 < bestD2) {
                    bestD2 = d2
                    best = j
                }
            }
            // With fewer than two hubs, best stays -1 and no edge is added.
            if (best >= 0) {
                // Storing each pair as (smaller, larger) merges mutual nearest neighbours into one
                // edge. LinkedHashSet keeps the output order deterministic.
                edges += if (i < best) i to best else best to i
            }
        }
        return edges.toList()
    }

    /**
     * Alpha of the scrim over the sky.
     * Light themes and high contrast both force the scrim ≥ ~60–75% so text
     * stays readable even when the user dims hard.
     */
    fun scrimAlpha(dim: Int, highContrast: Boolean, lightTheme: Boolean): Float {
        // The dim value is capped at 70, so an unforced scrim never exceeds 0.70. For example, dim
        // 40 with high contrast gives 0.75.
        val base = dim.coerceIn(0, 70) / 100f
        return when {
            highContrast -> maxOf(base, 0.75f)
            lightTheme -> maxOf(base, 0.60f)
            else -> base
        }
    }
}
