package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.calling.VideoSwitch
import com.renvotro.midnightmessenger.signalpilot.CallQuality
import com.renvotro.midnightmessenger.signalpilot.GroupCallRoster
import io.livekit.android.room.track.VideoTrack

/** State of the current call, one-to-one or group. */
data class CallState(
    val peerAccountId: String,
    val callId: String,
    val video: Boolean,
    val phase: CallPhase,
    val startedAt: Long? = null,
    val muted: Boolean = false,
    val note: CallNote? = null,
    // LiveKit video tracks.
    val remoteVideo: io.livekit.android.room.track.VideoTrack? = null,
    val localVideo: io.livekit.android.room.track.VideoTrack? = null,
    val speaker: Boolean = false,
    val frontCamera: Boolean = true,
    val cameraOn: Boolean = true,
    val groupId: String? = null,
    val startedByMe: Boolean = false,
    val epoch: Int = -1,
    val others: Int = 0,
    val remoteVideos: List<io.livekit.android.room.track.VideoTrack> = emptyList(),
    val privateRoute: Boolean = false,
    val privateRouteFailed: Boolean = false,
    val weak: Boolean = false,
    val myQuality: com.renvotro.midnightmessenger.signalpilot.CallQuality.Level =
        com.renvotro.midnightmessenger.signalpilot.CallQuality.Level.CHECKING,
    val theirQuality: com.renvotro.midnightmessenger.signalpilot.CallQuality.Level =
        com.renvotro.midnightmessenger.signalpilot.CallQuality.Level.CHECKING,
    val weakLine: com.renvotro.midnightmessenger.signalpilot.CallQuality.WeakLine? = null,
    val qualityNumbers: com.renvotro.midnightmessenger.signalpilot.CallQuality.Reading? = null,
    val qualityTip: Boolean = false,
    val tiles: List<GroupTile> = emptyList(),
    val speaking: List<String> = emptyList(),
    val groupQuality: Map<String, CallQuality.Level> = emptyMap(),
    val offerDelivered: Boolean = false,
    val ringingThere: Boolean = false,
    val reconnecting: Boolean = false,
    val cantDecrypt: Boolean = false,
    val end: CallEnd? = null,
    // Plain WebRTC video tracks, as opposed to the LiveKit ones above.
    val directLocal: livekit.org.webrtc.VideoTrack? = null,
    val directRemote: livekit.org.webrtc.VideoTrack? = null,
    val meshDirect: Boolean = false,
    val ringFrom: String? = null,
    val people: List<com.renvotro.midnightmessenger.signalpilot.GroupCallRoster.Person> =
        emptyList(),
    val groupLine: com.renvotro.midnightmessenger.signalpilot.GroupCallRoster.Line? = null,
    val region: String? = null,
    val videoSwitch: VideoSwitch.State = VideoSwitch.State(),
    val videoLineAt: Long = 0L,
    val peerCaps: List<String>? = null,
)
