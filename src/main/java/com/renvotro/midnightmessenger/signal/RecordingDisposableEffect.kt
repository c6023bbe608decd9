package com.renvotro.midnightmessenger.signal

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Stops an in-flight video recording when the capture UI leaves composition.
 * Failures while stopping are ignored.
 */
internal class RecordingDisposableEffect(
    private val scope: DisposableEffectScope,
    private val recordingState: MutableState<Recording?>,
) : DisposableEffectResult {
    /**
     * Nothing happens when no recording is active, and any exception from stopping is swallowed so
     * disposal never throws.
     */
    override fun dispose() {
        runCatching { recordingState.value?.stop() }
    }
}
