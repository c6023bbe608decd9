/*
 * Reacts to the audio-becoming-noisy broadcast by pausing the player, setting the shared playing
 * state to false and releasing the given audio focus request.
 */
package com.renvotro.midnightmessenger.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.widget.VideoView
import androidx.compose.runtime.MutableState

class BecomingNoisyReceiver(
    private val player: VideoView,
    private val playing: MutableState<Boolean>,
    private val audio: AudioManager,
    private val focus: AudioFocusRequest,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            // runCatching keeps a failing pause from skipping the state reset and the focus
            // release below.
            runCatching { player.pause() }
            playing.value = false
            runCatching { audio.abandonAudioFocusRequest(focus) }
        }
    }
}
