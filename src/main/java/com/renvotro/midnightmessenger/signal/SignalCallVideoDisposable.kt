/*
 * Serves as a DisposableEffect cleanup that detaches the video track from the renderer in the
 * array's first slot, then releases that renderer.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.track.VideoTrack

class SignalCallVideoDisposable(
    private val renderers: Array<SurfaceViewRenderer?>,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // An empty slot returns without touching the track.
        val renderer = renderers[0] ?: return
        track.removeRenderer(renderer)
        renderer.release()
    }
}
