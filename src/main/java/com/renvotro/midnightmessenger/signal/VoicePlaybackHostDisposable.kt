/*
 * Cleanup for a Compose DisposableEffect that undoes the host's lifecycle registration and then
 * halts the shared playback controller.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Left the screen: stop observing the lifecycle and stop playback. */
internal class VoicePlaybackHostDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val controller: VoicePlaybackController,
) : DisposableEffectResult {

    override fun dispose() {
        // This must be the same observer instance that was added, because removing any other
        // instance leaves the registration in place.
        lifecycle.removeObserver(observer)
        controller.stop()
    }
}
