/*
 * Limits for voice notes, a minutes:seconds formatter and a capture validity check.
 */
package com.renvotro.midnightmessenger.media

object VoiceNoteRules {
    const val MAX_DURATION_MILLIS = 120_000L
    const val MAX_CAPTURE_BYTES = 1_000_000
    const val MAX_PLAYBACK_BYTES = 8_000_000

    fun clock(millis: Long): String {
        // Negative input reads as 0:00, and the cap gives at most 5999:59; 65_000 ms gives 1:05.
        val seconds = (millis.coerceAtLeast(0) / 1000).coerceAtMost(359_999L)
        return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    }

    fun validCapture(durationMillis: Long, bytes: Long): Boolean =
        durationMillis in 500L..122_000L && bytes in 128..MAX_CAPTURE_BYTES
}
