/*
 * Cleanup for a Compose disposable effect, reading the renderer from slot 0 of an array shared
 * with its caller at dispose time.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

/** Detaches the bubble's renderer from [track], ignoring failures, then releases it. */
class BubbleVideoDisposable(
    private val renderers: Array<TextureViewRenderer?>,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // An empty slot means there is nothing to detach or release.
        val r = renderers[0] ?: return
        // Swallowing a failed detach lets release below still run.
        runCatching { track.removeRenderer(r) }
        r.release()
    }
}
