/*
 * Pure helpers for a voice-note review screen: they clamp playback positions into [0, duration]
 * and compute ten-second skips. From the recording phase and whether a draft already exists, they
 * also decide which actions need confirmation, whether adding is allowed, and which storage label
 * to show.
 */
package com.renvotro.midnightmessenger.media

internal object MediaReviewPolicy {
    private const val SkipMillis = 10_000L

    fun position(value: Long, duration: Long): Long =
        value.coerceIn(0L, duration.coerceAtLeast(0L))

    fun skip(value: Long, duration: Long, forward: Boolean): Long? {
        if (!seekable(duration)) return null
        val position = position(value, duration)
        val moved = position(
            position + if (forward) SkipMillis else -SkipMillis,
            duration,
        )
        // Returns null when clamping leaves the position unchanged; for example, skipping forward
        // at 58 000 of 60 000 moves to 60 000, but skipping again at 60 000 yields null.
        return moved.takeIf { it != position }
    }

    /**
     * Zero or negative durations, and durations beyond Int.MAX_VALUE milliseconds, are treated as
     * unseekable.
     */
    fun seekable(duration: Long): Boolean =
        duration > 0L && duration <= Int.MAX_VALUE.toLong()

    fun remaining(value: Long, duration: Long): Long =
        duration.coerceAtLeast(0L) - position(value, duration)

    fun playPosition(value: Long, duration: Long): Long {
        val clamped = position(value, duration)
        // A position at or past the end restarts playback from 0.
        return if (duration > 0L && clamped >= duration) 0L else clamped
    }

    fun requiresReview(existing: Boolean, phase: VoicePhase, action: VoiceReviewAction): Boolean =
        when (action) {
            VoiceReviewAction.RECORD_AGAIN ->
                !existing && phase in setOf(VoicePhase.READY, VoicePhase.PLAYING, VoicePhase.PAUSED, VoicePhase.LOADING)
            VoiceReviewAction.CLOSE ->
                !existing && phase in setOf(
                    VoicePhase.RECORDING,
                    VoicePhase.READY,
                    VoicePhase.PLAYING,
                    VoicePhase.PAUSED,
                    VoicePhase.LOADING,
                )
            // Removing asks for confirmation only when a draft exists.
            VoiceReviewAction.REMOVE -> existing
        }

    fun canAdd(existing: Boolean, phase: VoicePhase): Boolean =
        !existing && phase in setOf(VoicePhase.READY, VoicePhase.PAUSED)

    fun storageLabel(existing: Boolean, phase: VoicePhase): String = when {
        existing -> "Audio draft on this phone"
        phase == VoicePhase.RECORDING || phase == VoicePhase.STARTING -> "Recording on this phone"
        phase == VoicePhase.IDLE -> "Local voice recording"
        phase == VoicePhase.SAVING -> "Saving on this phone"
        else -> "Encrypted audio on this phone"
    }
}
