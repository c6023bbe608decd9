package io.livekit.android.room.track

// Part of the LiveKit stand-in (see io/livekit/android/LiveKit.kt).

import livekit.org.webrtc.VideoSink

/** A microphone or camera track; a subscriber gets its own Track for each one published. */
open class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }
    enum class Source { CAMERA, MICROPHONE }
}

open class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    private val sinks = java.util.concurrent.CopyOnWriteArrayList<VideoSink>()

    fun addRenderer(renderer: VideoSink) { sinks.addIfAbsent(renderer) }
    fun removeRenderer(renderer: VideoSink) { sinks.remove(renderer) }
}

enum class CameraPosition { FRONT, BACK }

class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

class LocalVideoTrackOptions(
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

/** This phone's camera track: it captures from the front or back camera. */
class LocalVideoTrack(name: String, @Volatile var options: LocalVideoTrackOptions) : VideoTrack(name) {
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        val next = position ?: if (options.position == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
        options = LocalVideoTrackOptions(next, options.captureParams)
    }
}

class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

/** One published track as a participant holds it: its server id, source and mute. */
class TrackPublication(val sid: String, val source: Track.Source, track: Track?) {
    @Volatile
    var track: Track? = track
        internal set

    @Volatile
    var muted: Boolean = false
        internal set
}
