package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.AttachmentRef
import kotlinx.coroutines.CoroutineScope

/** Seek from the waveform scrub bars to `ms`. */
internal fun voiceMessageSeek(
    controller: VoicePlaybackController,
    ref: AttachmentRef,
    ms: Long,
): suspend CoroutineScope.() -> Unit = { controller.seek(ref, ms) }
