/*
 * Describes a voice note draft: encrypted payload id, length, waveform levels and completion flag.
 */
package com.renvotro.midnightmessenger.messaging

import java.time.Duration

data class EncryptedVoiceNoteDraft(
    val draftId: String,
    val encryptedPayloadId: String,
    val duration: Duration,
    val waveformBuckets: List<Int>,
    val recordingComplete: Boolean,
)
