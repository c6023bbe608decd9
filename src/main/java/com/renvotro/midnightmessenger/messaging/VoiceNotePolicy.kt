/*
 * Checks an encrypted voice-note draft and returns the first failure in fixed order: ids,
 * duration, waveform, completion.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration

object VoiceNotePolicy {
    const val maximumWaveformBuckets: Int = 240
    val maximumDuration: Duration = Duration.ofMinutes(30)

    fun evaluate(draft: EncryptedVoiceNoteDraft): VoiceNoteDecision = when {
        draft.draftId.isBlank() || draft.encryptedPayloadId.isBlank() -> VoiceNoteDecision.ENCRYPTED_PAYLOAD_REQUIRED
        // Duration must lie in (0, 30 minutes]; exactly 30 minutes passes.
        draft.duration.isZero || draft.duration.isNegative || draft.duration > maximumDuration -> VoiceNoteDecision.INVALID_DURATION
        draft.waveformBuckets.isEmpty() ||
            draft.waveformBuckets.size > maximumWaveformBuckets ||
            draft.waveformBuckets.any { it !in 0..100 } -> VoiceNoteDecision.INVALID_WAVEFORM
        // Checked last, so an unfinished draft with invalid data reports that problem instead.
        !draft.recordingComplete -> VoiceNoteDecision.STILL_RECORDING
        else -> VoiceNoteDecision.READY
    }
}
