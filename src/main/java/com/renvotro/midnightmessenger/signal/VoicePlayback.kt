package com.renvotro.midnightmessenger.signal

import android.content.Context
import kotlin.math.abs
import kotlin.math.floor

// Pure voice-note playback rules. The audio engine is `SignalVoicePlayer`; this object owns
// the state a voice note needs around it: which speed to play at, how a scrub position maps
// to milliseconds, which bars have been heard, and where a discard stands on its undo countdown.
object VoicePlayback {

    /** Playback speeds offered by the transport. Index 0 is normal speed. */
    val SPEEDS = floatArrayOf(1f, 1.5f, 2f)

    /** Bars drawn across a voice attachment's full duration. */
    const val BARS = 40

    const val TICK_MS = 100L

    /** Discarding a take is undoable for this long. */
    const val UNDO_MS = 5_000L

    /** ±5s skip jump. */
    const val STEP_MS = 5_000L

    /**
     * Changing this file name or key loses the saved speed, and reads then fall back to normal
     * speed.
     */
    private const val PREFS = "voice_playback_v1"
    private const val KEY_SPEED = "speed"

    /** The speed as the UI shows it: "1", "1.5", or "2" (no trailing `.0`). */
    fun number(speed: Float): String = when (normalize(speed)) {
        // normalize returns an exact element of SPEEDS, so these exact float matches are reliable.
        1.5f -> "1.5"
        2f -> "2"
        else -> "1"
    }

    /** The offered speed closest to [stored], or normal speed when none matches. */
    fun normalize(stored: Float?): Float =
        SPEEDS.firstOrNull { stored != null && abs(it - stored) < 0.01f } ?: 1f

    /**
     * The next speed when the transport chip is tapped, wrapping around. One tap moves 1 → 1.5
     * → 2 → 1.
     */
    fun next(speed: Float): Float {
        // indexOfFirst gives -1 for an unlisted speed, so (-1 + 1) % 3 = 0 and the next tap lands
        // on normal speed.
        val current = SPEEDS.indexOfFirst { abs(it - speed) < 0.01f }
        return SPEEDS[(current + 1) % SPEEDS.size]
    }

    /**
     * The chip pill's label: "1×", "1.5×", "2×". Uses a multiplication sign, not an
     * ASCII "x".
     */
    fun chip(speed: Float): String = "${number(speed)}×"

    /**
     * Milliseconds a fraction of the way along the waveform maps to. Out-of-range fractions clamp —
     * a finger can stray past either end of the rail.
     */
    fun seekMs(fraction: Float, durationMs: Long): Long {
        val clampedDuration = durationMs.coerceAtLeast(0)
        // The product is computed as a Double so long tracks keep millisecond precision. For
        // example, 0.25 of 60_000 gives 15_000.
        val target = (fraction.coerceIn(0f, 1f).toDouble() * clampedDuration).toLong()
        return target.coerceIn(0, clampedDuration)
    }

    /** The inverse of [seekMs] — where the waveform's played region ends. */
    fun fraction(positionMs: Long, durationMs: Long): Float =
        if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    /** `positionMs ± STEP_MS`, clamped to the track. */
    fun step(positionMs: Long, durationMs: Long, forward: Boolean): Long {
        val moved = if (forward) positionMs + STEP_MS else positionMs - STEP_MS
        return moved.coerceIn(0, durationMs.coerceAtLeast(0))
    }

    /** How many of [BARS] are filled for the given played fraction. */
    fun playedBars(fraction: Float): Int {
        val progress = fraction.coerceIn(0f, 1f)
        // The 1e-4 slack keeps float rounding from losing a bar. 0.5 × 40 should fill 20 bars, not
        // 19 when the product comes out as 19.9999.
        return floor(progress * BARS + 1e-4f).toInt().coerceIn(0, BARS)
    }

    fun storedSpeed(context: Context): Float {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing key becomes null rather than 1f. normalize then turns both null and any
        // off-list value into normal speed.
        val stored = if (prefs.contains(KEY_SPEED)) prefs.getFloat(KEY_SPEED, 1f) else null
        return normalize(stored)
    }

    fun saveSpeed(context: Context, speed: Float) {
        // Only an offered speed is ever persisted.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putFloat(KEY_SPEED, normalize(speed)).apply()
    }

    /** Whether a discard stamped at [discardedAt] can still be undone at [now]. */
    fun undoOpen(discardedAt: Long, now: Long): Boolean =
        now >= discardedAt && now - discardedAt < UNDO_MS
}
