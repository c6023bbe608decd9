package io.livekit.android.room

// Part of the LiveKit stand-in (see io/livekit/android/LiveKit.kt): the room server, in process.

import io.livekit.android.e2ee.E2EEState
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantInfo
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.util.UUID

/**
 * The rooms, by server URL and room name, that every [Room] in this process joins: each member
 * sees the others as remote participants, subscribed to what they publish (decryptable only with
 * the same media key) and told of mutes, joins and leaves. The link between phones here is in
 * memory and loses nothing, so every member's connection quality is excellent until a test, playing
 * the network, sets it with [linkQuality].
 */
object LiveKitServerStandIn {
    private val rooms = HashMap<String, MutableList<Room>>()
    private val where = HashMap<Room, String>()
    private val quality = HashMap<Room, ConnectionQuality>()

    @Synchronized
    internal fun join(url: String, name: String, room: Room) {
        check(room !in where) { "already connected" }
        val members = rooms.getOrPut("$url#$name") { mutableListOf() }
        where[room] = "$url#$name"
        quality[room] = ConnectionQuality.EXCELLENT
        for (other in members) {
            room.remotes[other.localParticipant.identity!!] = RemoteParticipant(other.localParticipant.identity!!)
            val seen = RemoteParticipant(room.localParticipant.identity!!)
            other.remotes[seen.identity!!] = seen
            other.emit(RoomEvent.ParticipantConnected(other, seen))
        }
        members += room
        for (other in members) {
            if (other === room) continue
            other.localParticipant.published.values.forEach { subscribe(room, other, it) }
            room.localParticipant.published.values.forEach { subscribe(other, room, it) }
        }
        for (member in members) {
            tellQuality(room, member)
            if (member !== room) tellQuality(member, room)
        }
    }

    /** Leaves the room; false when [room] wasn't in one. */
    @Synchronized
    internal fun leave(room: Room, reason: DisconnectReason): Boolean {
        val key = where.remove(room) ?: return false
        quality.remove(room)
        val members = rooms.getValue(key).apply { remove(room) }
        if (members.isEmpty()) rooms.remove(key)
        for (other in members) {
            val seen = other.remotes.remove(room.localParticipant.identity!!) ?: continue
            seen.participantInfo = ParticipantInfo(reason)
            for (publication in seen.published.values) {
                other.emit(RoomEvent.TrackUnsubscribed(other, publication.track!!, publication, seen))
            }
            other.emit(RoomEvent.ParticipantDisconnected(other, seen))
        }
        room.remotes.clear()
        return true
    }

    @Synchronized
    internal fun publish(room: Room, track: Track, source: Track.Source) {
        val publication = TrackPublication("TR_" + UUID.randomUUID().toString().replace("-", "").take(12), source, track)
        room.localParticipant.published[publication.sid] = publication
        membersWith(room).forEach { subscribe(it, room, publication) }
    }

    @Synchronized
    internal fun mute(room: Room, publication: TrackPublication, muted: Boolean) {
        publication.muted = muted
        for (other in membersWith(room)) {
            val seen = other.remotes[room.localParticipant.identity!!] ?: continue
            val theirs = seen.published[publication.sid] ?: continue
            theirs.muted = muted
            other.emit(if (muted) RoomEvent.TrackMuted(other, theirs, seen) else RoomEvent.TrackUnmuted(other, theirs, seen))
        }
    }

    /** Sets how well [room]'s phone is connected, as the server measures it, and tells everyone in its room. */
    @Synchronized
    fun linkQuality(room: Room, value: ConnectionQuality) {
        if (room !in where) return
        quality[room] = value
        rooms.getValue(where.getValue(room)).forEach { tellQuality(it, room) }
    }

    private fun membersWith(room: Room): List<Room> =
        where[room]?.let { key -> rooms.getValue(key).filter { it !== room } }.orEmpty()

    /** [subscriber] gets its own copy of [publisher]'s track, and whether it can decrypt it. */
    private fun subscribe(subscriber: Room, publisher: Room, publication: TrackPublication) {
        val seen = subscriber.remotes[publisher.localParticipant.identity!!] ?: return
        val source = publication.track!!
        val track = if (source is VideoTrack) VideoTrack(source.name) else Track(source.name, source.kind)
        val theirs = TrackPublication(publication.sid, publication.source, track).apply { muted = publication.muted }
        seen.published[theirs.sid] = theirs
        subscriber.emit(RoomEvent.TrackSubscribed(subscriber, track, theirs, seen))
        val sent = publisher.sharedKey
        val held = subscriber.sharedKey
        if (sent != null || held != null) {
            val state = when {
                held == null -> E2EEState.MISSING_KEY
                held == sent -> E2EEState.OK
                else -> E2EEState.DECRYPTION_FAILED
            }
            subscriber.emit(RoomEvent.TrackE2EEStateEvent(subscriber, track, theirs, seen, state))
        }
    }

    /** Tells [to] the connection quality of [of] (itself, or one of its remote participants). */
    private fun tellQuality(to: Room, of: Room) {
        val participant: Participant = if (to === of) to.localParticipant else to.remotes[of.localParticipant.identity!!] ?: return
        to.emit(RoomEvent.ConnectionQualityChanged(to, participant, quality.getValue(of)))
    }
}
