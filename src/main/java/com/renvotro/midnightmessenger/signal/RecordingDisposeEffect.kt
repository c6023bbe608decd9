/*
 * Stops any active video recording when the effect leaves composition; a null recording is skipped
 * and stop failures are swallowed.
 */
package com.renvotro.midnightmessenger.signal

import androidx.camera.video.Recording
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class RecordingDisposeEffect(
    private val recording: MutableState<Recording?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { recording.value?.stop() }
    }
}
