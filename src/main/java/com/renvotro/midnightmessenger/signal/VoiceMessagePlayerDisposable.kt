/*
 * Compose effect cleanup that reports this attachment's id to the playback controller with -1 when
 * the effect leaves composition.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult

import com.renvotro.midnightmessenger.signalpilot.AttachmentRef

internal class VoiceMessagePlayerDisposable(
    private val controller: VoicePlaybackController,
    private val ref: AttachmentRef,
) : DisposableEffectResult {
    override fun dispose() = controller.shownChanged(ref.id, -1)
}
