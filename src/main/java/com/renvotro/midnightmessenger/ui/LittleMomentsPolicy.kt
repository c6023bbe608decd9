package com.renvotro.midnightmessenger.ui

import com.renvotro.midnightmessenger.signal.DeliveryWords
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The little-moments policy: pure functions deciding which ambient moments play, given the
 * row the observer delivered, the user's [LittleMoments] choice, and a clock the caller read
 * once per invalidation. No animation of its own, no timers, no polling.
 */
object LittleMomentsPolicy {

    /** Fade duration. */
    const val FADE_MS = 150

    /** Timing of the ambient moments, each of which stops on its own. */
    const val BREATH_MS = 1200
    const val NOT_SENT_PULSE_MS = 600
    const val DOTS_CYCLE_MS = 900
    /** Past this, the typing dots stop advancing. */
    const val DOTS_STOP_MS = 6_000
    const val MAX_PLAY_MS = 600

    /** Reaction landing targets per level. */
    data class Landing(val peak: Float, val tiltDeg: Float, val ms: Int, val fadeOnly: Boolean)

    /** The effective motion: [MomentsMotion.OFF] when power saving is on or the choice is off,
     *  fades only when motion is reduced, otherwise the chosen level decides. */
    fun effective(choice: LittleMoments, reduced: Boolean, powerSave: Boolean): MomentsMotion =
        when {
            /**
             * Order matters here: power saving beats reduced motion, and reduced motion beats a
             * LIVELY choice.
             */
            powerSave || choice == LittleMoments.OFF -> MomentsMotion.OFF
            reduced -> MomentsMotion.FADES
            choice == LittleMoments.LIVELY -> MomentsMotion.LIVELY
            else -> MomentsMotion.GENTLE
        }

    /** Whether an arriving row rises: only at the full-motion levels. */
    fun arrivalRises(motion: MomentsMotion): Boolean =
        motion == MomentsMotion.LIVELY || motion == MomentsMotion.GENTLE

    /** Whether an arrival plays at all: every level but off. */
    fun arrivalPlays(motion: MomentsMotion): Boolean = motion != MomentsMotion.OFF

    /** The press start scale per level; 1f (no settle) when off. */
    fun pressFrom(motion: MomentsMotion): Float = when (motion) {
        MomentsMotion.LIVELY -> 0.96f
        MomentsMotion.GENTLE -> 0.98f
        MomentsMotion.OFF, MomentsMotion.FADES -> 1f
    }

    /** The press settle duration per level; 0 = no settle (off levels). */
    fun pressMs(motion: MomentsMotion): Int = when (motion) {
        MomentsMotion.LIVELY -> 240
        MomentsMotion.GENTLE -> 200
        MomentsMotion.OFF, MomentsMotion.FADES -> 0
    }

    /**
     * True only for an outgoing row leaving an optimistic state (sending or waiting) for a
     * carried one (sent, delivered, read) or none. A null [before] gives false.
     */
    internal fun justLeft(before: DeliveryWords.State?, after: DeliveryWords.State): Boolean {
        // A null before matches none of these states, so the result is false.
        val wasOptimistic = before == DeliveryWords.State.SENDING || before == DeliveryWords.State.WAITING
            || before == DeliveryWords.State.SEALED_WAITING
        // NONE counts as carried, so an optimistic row whose status disappears still counts as
        // just left.
        val nowCarried = after == DeliveryWords.State.SENT || after == DeliveryWords.State.DELIVERED
            || after == DeliveryWords.State.READ || after == DeliveryWords.State.NONE
        return wasOptimistic && nowCarried
    }

    /** The reaction landing per level; null when off. */
    fun reactionLanding(motion: MomentsMotion): Landing? = when (motion) {
        MomentsMotion.LIVELY -> Landing(1.3f, 8f, 320, false)
        MomentsMotion.GENTLE -> Landing(1.12f, 0f, 200, false)
        // Peak 1f means no scale, so only the fade shows.
        MomentsMotion.FADES -> Landing(1f, 0f, 150, true)
        MomentsMotion.OFF -> null
    }

    /**
     * The flap tilt at animation fraction [t] (0 = rising, 1 = settled): two sine periods
     * whose amplitude decays linearly, zero at both ends of the track.
     */
    fun flapTilt(t: Float, tiltDeg: Float): Float {
        // A zero tilt (GENTLE and FADES) returns before the sine is computed.
        if (tiltDeg == 0f || t <= 0f || t >= 1f) return 0f
        // sin(4πt) gives two full periods over the track, and (1 - t) shrinks them. With LIVELY's
        // 8° at t = 0.125 this is 8 × 1 × 0.875 = 7°.
        return tiltDeg * sin(t * 2f * PI.toFloat() * 2f) * (1f - t)
    }

    /** True when a known row newly turns not-sent. */
    internal fun justFailed(before: DeliveryWords.State?, after: DeliveryWords.State): Boolean =
        before != null && before != DeliveryWords.State.NOT_SENT && after == DeliveryWords.State.NOT_SENT

    /** The never-sent row's breath: the number of alpha cycles per level, 0 when the level
     *  cuts it. */
    fun breathCycles(motion: MomentsMotion): Int = when (motion) {
        MomentsMotion.LIVELY -> 3
        MomentsMotion.GENTLE -> 1
        MomentsMotion.OFF, MomentsMotion.FADES -> 0
    }

    /** The breath alpha at [elapsedMs]: a cosine dip down to 0.7 in each [BREATH_MS] cycle,
     *  1f outside the cycles. */
    fun breathAlpha(elapsedMs: Long, cycles: Int): Float {
        // Past cycles × 1200 ms (3600 ms when LIVELY) this returns 1f, matching where the last
        // cosine cycle ends, so there is no jump.
        if (cycles <= 0 || elapsedMs <= 0L || elapsedMs >= cycles * BREATH_MS.toLong()) return 1f
        val phase = (elapsedMs % BREATH_MS) / BREATH_MS.toDouble()
        // Phase 0 gives 0.85 + 0.15 = 1.0 and phase 0.5 (600 ms in) gives 0.7, so each cycle
        // starts and ends at full alpha.
        return (0.85 + 0.15 * cos(2.0 * PI * phase)).toFloat()
    }

    /** The not-sent ring's pulse count: 2 at the moving levels, 0 when the level cuts it. */
    fun notSentPulses(motion: MomentsMotion): Int = when (motion) {
        MomentsMotion.LIVELY, MomentsMotion.GENTLE -> 2
        MomentsMotion.OFF, MomentsMotion.FADES -> 0
    }

    /** The pulse's peak ring strength per level. */
    fun notSentPeak(motion: MomentsMotion): Float = when (motion) {
        MomentsMotion.LIVELY -> 0.9f
        MomentsMotion.GENTLE -> 0.6f
        MomentsMotion.OFF, MomentsMotion.FADES -> 0f
    }

    /** The not-sent ring at [elapsedMs]: 0 outside the pulse window (zero alpha at both ends),
     *  [peak] at the pulse middle, each pulse an independent half-sine. */
    fun notSentRing(elapsedMs: Long, pulses: Int, peak: Float): Float {
        if (pulses <= 0 || peak <= 0f || elapsedMs <= 0L ||
            elapsedMs >= pulses * NOT_SENT_PULSE_MS.toLong()
        ) return 0f
        // The modulo restarts each 600 ms pulse at sin(0) = 0 and peaks at 300 ms. Two pulses span
        // 1200 ms.
        return (peak * sin(elapsedMs % NOT_SENT_PULSE_MS / NOT_SENT_PULSE_MS.toDouble() * PI)).toFloat()
    }

    /** Whether the typing indicator animates at all. */
    fun dotsMove(motion: MomentsMotion): Boolean =
        motion == MomentsMotion.LIVELY || motion == MomentsMotion.GENTLE

    /** How far the dots lift, in dp: 3 when lively, otherwise 0. */
    fun dotsLiftDp(motion: MomentsMotion): Float =
        if (motion == MomentsMotion.LIVELY) 3f else 0f

    /**
     * Dot [dot]'s phase in 0..1 at [elapsedMs]: a sine over [DOTS_CYCLE_MS], each dot staggered
     * by a sixth of a cycle, with the clock held at [DOTS_STOP_MS] so the dots stop moving.
     */
    fun dotPhase(elapsedMs: Long, dot: Int): Float {
        // The clock is clamped before the stagger is taken off, so every dot freezes at its own
        // phase at 6000 ms. Dot 1 trails by 900 / 6 = 150 ms, and early values may go negative,
        // which sine handles.
        val t = elapsedMs.coerceIn(0L, DOTS_STOP_MS.toLong()) - dot * DOTS_CYCLE_MS / 6.0
        // This maps sine's -1..1 onto 0..1.
        return ((sin(t * 2 * PI / DOTS_CYCLE_MS) + 1) / 2).toFloat()
    }
}
