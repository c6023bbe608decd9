/*
 * When the voice button's effect ends, cancels the recorder and then stops the preview player.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult

class VoiceButtonDisposeResult(
    private val recorder: SignalVoiceRecorder,
    private val player: SignalVoicePlayer,
) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
        player.stop()
    }
}
