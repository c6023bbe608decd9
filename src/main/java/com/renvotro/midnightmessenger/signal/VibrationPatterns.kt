package com.renvotro.midnightmessenger.signal

/**
 * The timing of every vibration response, as plain data.
 *
 * Levels are amplitudes up to 255.
 */
object VibrationPatterns {

    /** A single motor pulse: starts at [atMs], buzzes at [level] for [ms]. */
    data class Pulse(val atMs: Long, val ms: Long, val level: Int)

    /**
     * Pulses are expected in ascending [Pulse.atMs] order without overlap. A null [cycleMs] adds
     * no trailing silence.
     */
    class Pattern(val pulses: List<Pulse>, val cycleMs: Long? = null)

    val MESSAGE = Pattern(
        listOf(
            Pulse(0, 40, 180),
        )
    )

    /** Two pulses, set apart from the single pulse of [MESSAGE]. */
    val MENTION = Pattern(
        listOf(
            Pulse(atMs = 0, ms = 30, level = 210),
            Pulse(atMs = 100, ms = 30, level = 210),
        )
    )

    /** Three presses, the last one the heaviest. */
    val WAX_SEAL = Pattern(
        listOf(
            Pulse(atMs = 0, ms = 28, level = 150),
            Pulse(atMs = 98, ms = 28, level = 150),
            Pulse(atMs = 246, ms = 95, level = 255),
        )
    )

    val CHER_AMI = Pattern(
        listOf(
            Pulse(atMs = 0, ms = 30, level = 100),
            Pulse(atMs = 130, ms = 45, level = 140),
        )
    )

    val SENT = Pattern(
        listOf(
            Pulse(atMs = 0, ms = 12, level = 70),
        )
    )

    val TICK = Pattern(
        listOf(
            Pulse(atMs = 0, ms = 18, level = 90),
        )
    )

    /**
     * The ringing pattern: one long press followed by two shorter ones, padded
     * with silence to a [Pattern.cycleMs] of 2400ms.
     */
    val RING = Pattern(
        listOf(
            Pulse(atMs = 0, ms = 420, level = 240),
            Pulse(atMs = 640, ms = 140, level = 190),
            Pulse(atMs = 900, ms = 140, level = 190),
        ),
        cycleMs = 2400,
    )

    /** One signature per key. */
    val MATCH: Map<String, Pattern> = mapOf(
        "moonrise" to Pattern(
            listOf(
                Pulse(atMs = 0, ms = 25, level = 150),
                Pulse(atMs = 90, ms = 25, level = 170),
                Pulse(atMs = 180, ms = 60, level = 230),
            )
        ),
        "starlight" to Pattern(
            listOf(
                Pulse(atMs = 0, ms = 14, level = 110),
                Pulse(atMs = 50, ms = 14, level = 140),
                Pulse(atMs = 100, ms = 14, level = 170),
                Pulse(atMs = 200, ms = 30, level = 220),
            )
        ),
        "tide" to Pattern(
            listOf(
                Pulse(atMs = 0, ms = 60, level = 120),
                Pulse(atMs = 360, ms = 100, level = 200),
            )
        ),
        "comet" to Pattern(
            listOf(
                Pulse(atMs = 0, ms = 18, level = 80),
                Pulse(atMs = 40, ms = 30, level = 150),
                Pulse(atMs = 160, ms = 90, level = 240),
            )
        ),
        "lantern" to Pattern(
            listOf(
                Pulse(atMs = 0, ms = 25, level = 150),
            )
        ),
        "aurora" to Pattern(
            listOf(
                Pulse(atMs = 0, ms = 90, level = 90),
                Pulse(atMs = 150, ms = 20, level = 150),
                Pulse(atMs = 270, ms = 20, level = 170),
                Pulse(atMs = 390, ms = 40, level = 200),
            )
        ),
    )

    const val VERSION = 2

    /**
     * Timings and amplitudes as alternating off/on durations, starting with
     * silence (the offset to the first pulse). Off-entries carry amplitude 0.
     *
     * When [Pattern.cycleMs] is longer than the pulses, the trailing silence up
     * to it is appended.
     */
    fun waveform(pattern: Pattern): Pair<LongArray, IntArray> {
        val timings = ArrayList<Long>()
        val amplitudes = ArrayList<Int>()
        // End of the previous pulse; each off-entry is measured from here.
        var t = 0L
        for (p in pattern.pulses) {
            // An out-of-order or overlapping pulse makes this gap negative. A pulse at 0 gives a
            // leading 0ms off-entry.
            timings.add(p.atMs - t)
            amplitudes.add(0)
            timings.add(p.ms)
            amplitudes.add(p.level)
            t = p.atMs + p.ms
        }
        // For [RING], timings are 0,420,220,140,120,140,1360 and amplitudes are
        // 0,240,0,190,0,190,0; the final 1360 is 2400 minus the pulse end at 1040. A cycle no
        // longer than the pulses adds nothing. No pulses give empty arrays unless cycleMs is
        // positive.
        pattern.cycleMs?.let { c -> if (c > t) { timings.add(c - t); amplitudes.add(0) } }
        return timings.toLongArray() to amplitudes.toIntArray()
    }
}
