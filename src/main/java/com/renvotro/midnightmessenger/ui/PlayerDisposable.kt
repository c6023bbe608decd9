/*
 * Cleans up a video effect when it is disposed: it removes the lifecycle observer, unregisters the
 * noisy receiver only if it was registered, releases audio focus and stops playback.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PlayerDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val registered: Boolean,
    private val scope: DisposableEffectScope,
    private val player: VideoView,
    private val context: Context,
    private val noisy: BecomingNoisyReceiver,
    private val audio: AudioManager,
    private val focus: AudioFocusRequest,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Unregistering a receiver that was never registered throws an exception, which explains
        // the registered check and the runCatching.
        if (registered) runCatching { context.unregisterReceiver(noisy) }
        runCatching { audio.abandonAudioFocusRequest(focus) }
        player.stopPlayback()
    }
}
