/*
 * Holds an immutable voice state; all defaults give idle, zero times and no notice.
 */
package com.renvotro.midnightmessenger.media

data class VoiceUiState(
    val phase: VoicePhase = VoicePhase.IDLE,
    val millis: Long = 0,
    val durationMillis: Long = 0,
    val notice: String? = null,
)
