/*
 * Cleans up a video renderer when its composable effect is disposed, detaching it from the track
 * before releasing it.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack

public class DirectVideoViewDispose(
    /** Holds the renderer attached to [track], if one was created. */
    private val renderers: Array<SurfaceViewRenderer?>,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // Only slot 0 is read; a failing removeSink is caught so that release still runs.
        renderers[0]?.let { renderer ->
            runCatching { track.removeSink(renderer) }
            renderer.release()
        }
    }
}
