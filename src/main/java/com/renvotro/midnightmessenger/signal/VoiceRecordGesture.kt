package com.renvotro.midnightmessenger.signal

import kotlin.math.sqrt

/**
 * Pure decisions behind the hold-to-record gesture. If the finger never travels past
 * the slop and lifts quickly, this was a tap and the recording locks instead of ending
 * on the lift. Dragging commits to one intent: up locks, toward start cancels.
 * No Android types.
 */
internal object VoiceRecordGesture {

    /** Travel under this does not count as moved. */
    const val SLOP_DP = 12f

    /** A press shorter than this that never travels is a tap, not a hold. */
    const val TAP_MS = 300L

    /** Slide toward start this far to cancel. */
    const val CANCEL_DP = 120f

    /** Slide up this far to lock into hands-free recording. */
    const val LOCK_DP = 90f

    /** Number of amplitude levels kept for the waveform. */
    const val LEVELS = 48

    /** Time left is reported inside the final ten seconds. */
    const val WARN_LEFT_MS = 10_000L

    enum class Phase { HOLDING, LOCKED, STOPPED }

    /** Which way the held press has committed. */
    enum class Drag { NONE, CANCEL, LOCK }

    /** What a release does: quick unmoved taps lock, everything else sends. */
    enum class Release { SEND, LOCK }

    /** dp travel → intent. Enough upward travel that outweighs travel toward start locks; otherwise enough travel toward start cancels. */
    fun drag(towardStart: Float, up: Float): Drag = when {
        // Checked first, so lock wins ties: up 130 with 130 toward start locks. Up 95 with 100
        // toward start is not a lock, because the travel toward start outweighs it.
        up >= LOCK_DP && up >= towardStart -> Drag.LOCK
        // Only travel toward start decides here: 100 stays NONE, and 120 or more cancels.
        towardStart >= CANCEL_DP -> Drag.CANCEL
        else -> Drag.NONE
    }

    /** Whether the travel passed the slop; compares squared distances so no `hypot` is needed. */
    fun moved(towardStart: Float, up: Float): Boolean =
        towardStart * towardStart + up * up > SLOP_DP * SLOP_DP

    /** A quick press that never moved locks; anything else sends. */
    fun release(heldMs: Long, moved: Boolean): Release =
        if (heldMs < TAP_MS && !moved) Release.LOCK else Release.SEND

    /** 0→1 progress toward cancelling or locking. */
    fun cancelProgress(towardStart: Float): Float = (towardStart / CANCEL_DP).coerceIn(0f, 1f)
    /**
     * Clamped, so downward travel gives 0 and overshoot gives 1. Up 45 gives 0.5.
     */
    fun lockProgress(up: Float): Float = (up / LOCK_DP).coerceIn(0f, 1f)

    /** Time left while it is within the last [WARN_LEFT_MS]; null otherwise. */
    fun remainingMs(elapsedMs: Long, maxMs: Long): Long? =
        (maxMs - elapsedMs).takeIf { it in 0..WARN_LEFT_MS }

    /** Amplitude (0..32767) to a 0..1 level; the square root lifts quiet input. */
    fun level(amplitude: Int): Float =
        (amplitude.coerceIn(0, 32767) / 32767f).let { sqrt(it) }.coerceIn(0f, 1f)
}
