/*
 * Outcomes of VoiceNotePolicy.evaluate; only READY means every check passed.
 */
package com.renvotro.midnightmessenger.messaging

enum class VoiceNoteDecision {
    READY,
    STILL_RECORDING,
    INVALID_DURATION,
    INVALID_WAVEFORM,
    ENCRYPTED_PAYLOAD_REQUIRED,
}
