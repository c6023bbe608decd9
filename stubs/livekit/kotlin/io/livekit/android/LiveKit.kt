package io.livekit.android

// Stand-in for LiveKit's Android SDK (io.livekit:livekit-android), whose WebRTC engine is a native
// library that doesn't load here. The classes and members the app calls, written from its callers:
// rooms are joined through LiveKitServerStandIn, an in-process room server that a second phone in
// the same test joins too; tracks are published, muted and subscribed there, and no media flows.

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import livekit.org.webrtc.PeerConnection
import okhttp3.OkHttpClient

/** Makes rooms. */
object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext.applicationContext ?: appContext, options, overrides)
}

/** How a room publishes and encrypts; only the end-to-end key and the camera defaults act here. */
class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val e2eeOptions: E2EEOptions? = null,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions = LocalVideoTrackOptions(),
    val audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults(),
    val videoTrackPublishDefaults: VideoTrackPublishDefaults = VideoTrackPublishDefaults(),
)

/** The app's own HTTP client and audio handling; the room starts and stops the audio handler. */
class LiveKitOverrides(
    val okHttpClient: OkHttpClient? = null,
    val audioOptions: AudioOptions? = null,
)

class AudioOptions(val audioHandler: AudioHandler? = null)

/** ICE servers and WebRTC's configuration for the room's connection (nothing to connect here). */
class ConnectOptions(
    val iceServers: List<PeerConnection.IceServer>? = null,
    val rtcConfig: PeerConnection.RTCConfiguration? = null,
)
