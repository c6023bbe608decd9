package com.renvotro.midnightmessenger.widgets

import com.renvotro.midnightmessenger.signal.SkyMath
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * The moon the Sky widget shows.
 *
 * This is arithmetic, not an observation. Illumination comes straight off
 * the synodic cycle via [SkyMath.illumination], with a synodic month of
 * 29.530588853 days.
 */
object WidgetMoon {
    private const val DAY_MS = 86_400_000.0

    /** The epoch millisecond of the next full moon. */
    fun nextFullMoon(epochMs: Long): Long {
        val phase = SkyMath.moonPhase(epochMs)
        // Full sits at phase 0.5. Before it, aim at this cycle's full; past it, at the next one.
        // Phase 0.75 gives (1.5 − 0.75) × 29.53 ≈ 22.1 days.
        val target = if (phase < 0.5) 0.5 else 1.5
        val lunarDays = (target - phase) * 29.530588853
        return epochMs + (lunarDays * 86_400_000.0).roundToLong()
    }

    fun nextNewMoon(epochMs: Long): Long {
        // Phase 0 is itself a new moon, yet yields a full month ahead, not zero.
        val lunarDays = (1.0 - SkyMath.moonPhase(epochMs)) * 29.530588853
        return epochMs + (lunarDays * DAY_MS).roundToLong()
    }

    /**
     * "Full moon tonight", "Full moon tomorrow", or "Full moon in N days" —
     * rounded to the day it actually lands on.
     */
    fun fullMoonCountdown(epochMs: Long): String {
        val phase = SkyMath.moonPhase(epochMs)
        // Within half a day either side of full.
        if (phase in 0.48306840400342355..0.5169315959965765) return "Full moon tonight"
        val days = (nextFullMoon(epochMs) - epochMs) / DAY_MS
        // Under 1.5 days would round to "in 1 days", so it reads "tomorrow".
        return if (days < 1.5) "Full moon tomorrow" else "Full moon in ${days.roundToInt()} days"
    }

    fun illuminationPercent(epochMs: Long): Int =
        (SkyMath.illumination(SkyMath.moonPhase(epochMs)) * 100).roundToInt()

    /** The lunar day of the current synodic month, 1..30. */
    fun lunarDay(epochMs: Long): Int =
        (floor(SkyMath.moonPhase(epochMs) * 29.530588853).toInt() + 1).coerceIn(1, 30)

    /** The one sentence the Sky widget repeats. */
    fun description(epochMs: Long): String =
        "${SkyMath.phaseName(SkyMath.moonPhase(epochMs))}, ${illuminationPercent(epochMs)} percent " +
            "lit. ${fullMoonCountdown(epochMs)}."
}
