package com.renvotro.midnightmessenger.signal

import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay

/** Restart this person's camera and put its track back on screen */
internal class CameraBackOnScreen(private val room: Room, private val current: CallState) {
    suspend fun run() {
        // If either toggle throws, the call state is left as it was.
        runCatching {
            // Turn the camera off and on again
            room.localParticipant.setCameraEnabled(false)
            room.localParticipant.setCameraEnabled(true)
        }.onFailure { t ->
                Log.w("SignalCalls", "camera didn't start again (${t.javaClass.simpleName})")
                return
            }
        // Wait up to 3s for the fresh track, then show it
        var track: VideoTrack? = null
        // 30 polls of 100 ms give the 3 s limit; polling stops once a track appears or the call
        // changes.
        repeat(30) {
            if (track == null && SignalCalls.mutableState.value?.callId == current.callId) {
                track = SignalCalls.localCameraTrack()
                if (track == null) delay(100)
            }
        }
        // Read the state again, since the call may have ended or changed during the wait.
        val cur = SignalCalls.mutableState.value
        if (cur != null && cur.callId == current.callId) {
            SignalCalls.mutableState.value = cur.copy(localVideo = track, cameraOn = true)
        }
        Log.i("SignalCalls", "camera started again after the app came back")
    }
}
