package com.renvotro.midnightmessenger.signal

import android.util.Log

import com.renvotro.midnightmessenger.calling.AudioRouteKind
import com.renvotro.midnightmessenger.calling.AudioRoutePlan

import io.livekit.android.room.track.VideoTrack

import kotlinx.coroutines.delay

/**
 * Turn the camera on mid-call and show the local camera track once it appears.
 */
internal suspend fun SignalCalls.startVideoHere(callId: String) {
    val lkRoom = room ?: return
    runCatching { lkRoom.localParticipant.setCameraEnabled(true) }.onFailure {
        Log.w("SignalCalls", "video switch: camera didn't start (${it.javaClass.simpleName})")
        // Only the state of the same call is marked unpublished.
        mutableState.value?.takeIf { it.callId == callId }?.let { prev ->
            mutableState.value = prev.copy(cameraOn = false)
        }
        return
    }
    // the camera track may show up a little after the camera is enabled; poll for it briefly
    var track: VideoTrack? = null
    // Up to 30 tries, 100 ms apart (about 3 s). Once the track is found, later rounds do nothing;
    // if it never appears, localVideo is set to null.
    repeat(30) {
        if (track == null) {
            track = localCameraTrack()
            if (track == null) delay(100)
        }
    }
    mutableState.value?.takeIf { it.callId == callId }?.let { prev ->
        mutableState.value = prev.copy(localVideo = track)
    }
    // on the earpiece, move to the route preferred for video
    val routes = audioRoutes()
    // Only the earpiece is moved; any other route stays as it is.
    if (audioRoute()?.kind == AudioRouteKind.EARPIECE) {
        AudioRoutePlan.preferred(video = true, available = routes)
            ?.let { selectAudioRoute(it) }
    }
    Log.i("SignalCalls", "switched to video mid-call")
}
