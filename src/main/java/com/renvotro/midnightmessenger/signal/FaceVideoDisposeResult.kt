/*
 * Releases a face-video renderer when its Compose effect leaves: only slot 0 of the renderer array
 * is detached from the track, and a failed detach is ignored so release still runs.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class FaceVideoDisposeResult(
    private val renderers: Array<TextureViewRenderer?>,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        renderers[0]?.let {
            runCatching { track.removeRenderer(it) }
            it.release()
        }
    }
}
