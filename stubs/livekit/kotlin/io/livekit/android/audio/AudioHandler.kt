package io.livekit.android.audio

// Part of the LiveKit stand-in (see io/livekit/android/LiveKit.kt).

/** The call's audio set-up: started when the room connects, stopped when it disconnects. */
interface AudioHandler {
    fun start()
    fun stop()
}
