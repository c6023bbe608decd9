/*
 * Publications are kept by server id and the enable calls go to the in-process server: the first
 * enable publishes a new track, and later calls mute or unmute that publication. Each call returns
 * true on every path that does not throw.
 */
package io.livekit.android.room.participant

// Part of the LiveKit stand-in (see io/livekit/android/LiveKit.kt).

import android.Manifest
import android.content.pm.PackageManager
import io.livekit.android.room.DisconnectReason
import io.livekit.android.room.LiveKitServerStandIn
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import java.util.concurrent.ConcurrentHashMap

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST }

/** What the server said about a participant; the reason is set once they have left. */
class ParticipantInfo(val disconnectReason: DisconnectReason?)

open class Participant internal constructor(identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)

    @Volatile
    var identity: Identity? = identity
        internal set

    @Volatile
    var participantInfo: ParticipantInfo? = null
        internal set

    internal val published = ConcurrentHashMap<String, TrackPublication>()

    /** Publications by their server id. */
    val trackPublications: Map<String, TrackPublication> get() = HashMap(published)

    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = published.values.filter { it.track?.kind == Track.Kind.VIDEO }.map { it to it.track }

    fun getTrackPublication(source: Track.Source): TrackPublication? = published.values.firstOrNull { it.source == source }
}

/** Someone else in the room, as this room sees them. */
class RemoteParticipant internal constructor(identity: Identity) : Participant(identity)

/** This phone in the room: its microphone and camera, published through the room's server. */
class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        setEnabled(Track.Source.MICROPHONE, enabled, Manifest.permission.RECORD_AUDIO) { Track("microphone", Track.Kind.AUDIO) }

    suspend fun setCameraEnabled(enabled: Boolean): Boolean =
        setEnabled(Track.Source.CAMERA, enabled, Manifest.permission.CAMERA) {
            LocalVideoTrack("camera", room.options.videoTrackCaptureDefaults)
        }

    private fun setEnabled(source: Track.Source, enabled: Boolean, permission: String, make: () -> Track): Boolean {
        val publication = getTrackPublication(source)
        if (enabled) {
            // A phone's capturer won't start without the user's permission.
            if (room.context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("$permission not granted")
            }
            if (publication == null) LiveKitServerStandIn.publish(room, make(), source)
            else if (publication.muted) LiveKitServerStandIn.mute(room, publication, false)
        } else if (publication != null && !publication.muted) {
            LiveKitServerStandIn.mute(room, publication, true)
        }
        return true
    }
}

class AudioTrackPublishDefaults(val audioBitrate: Int? = null, val dtx: Boolean = true, val red: Boolean = true)

class VideoTrackPublishDefaults(val videoEncoding: VideoEncoding? = null, val simulcast: Boolean = true)
