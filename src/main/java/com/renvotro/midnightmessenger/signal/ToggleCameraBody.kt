package com.renvotro.midnightmessenger.signal

import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay

suspend fun toggleCameraBody(on: Boolean, current: CallState) {
    val result = runCatching { SignalCalls.room?.localParticipant?.setCameraEnabled(on) }
    if (result.isSuccess) {
        // When enabling, the local camera track may not exist yet; poll for it
        // so the self-view can show it.
        if (on) {
            var found: VideoTrack? = null
            // Waits at most about 3 s (30 × 100 ms), then gives up.
            repeat(30) {
                // Stops once the track is found or the call has changed.
                if (found == null && SignalCalls.mutableState.value?.callId == current.callId) {
                    found = SignalCalls.localCameraTrack()
                    // Poll every 100 ms, up to 30 times
                    if (found == null) delay(100)
                }
            }

            // State is read again after the waits. localVideo may be null if no track turned up.
            SignalCalls.mutableState.value?.takeIf { it.callId == current.callId }?.let {
                SignalCalls.mutableState.value = it.copy(
                    localVideo = found
                )
            }
        }
    } else {
        // The camera change was rejected; reflect that in the call state.
        SignalCalls.mutableState.value?.takeIf { it.callId == current.callId }?.let {
            // Sets cameraOn to the opposite of what was requested.
            SignalCalls.mutableState.value = it.copy(cameraOn = !on)
        }
    }
}
