package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.AttachmentRef
import kotlinx.coroutines.CoroutineScope

/** Toggles playback of `ref`. */
internal fun voiceMessageToggle(
    controller: VoicePlaybackController,
    ref: AttachmentRef,
): suspend CoroutineScope.() -> Unit = { controller.toggle(ref) }
