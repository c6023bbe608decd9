package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.Log

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.CallE2eeWatch
import com.renvotro.midnightmessenger.signalpilot.GroupCallRoster

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack

/** Follows the room's events for the call of generation [gen]. Events that arrive after
 *  the room or the generation was replaced are ignored. */
internal suspend fun SignalCalls.collectRoomEvents(newRoom: Room, gen: Long, context: Context) {
    newRoom.events.events.collect { event ->
        if (room !== newRoom || !isCurrent(gen)) return@collect
        when (event) {
            // Per-publication E2EE state of the remote tracks.
            is RoomEvent.TrackE2EEStateEvent -> if (event.participant is RemoteParticipant) {
                // Keyed by publication sid, so each remote track keeps its own E2EE state.
                e2eeWatch.report(
                    e2eeKey(event.publication.sid),
                    CallE2eeWatch.state(event.state.name),
                    System.currentTimeMillis(),
                )
                refreshE2ee(gen)
            }

            // Forget the E2EE state of tracks that are gone.
            is RoomEvent.TrackUnsubscribed -> {
                e2eeWatch.forget(e2eeKey(event.publications.sid))
                refreshE2ee(gen)
            }
            is RoomEvent.ParticipantDisconnected -> {
                // Every publication of the departed participant is forgotten, not only the ones
                // that sent an unsubscribe.
                for (sid in event.participant.trackPublications.keys) e2eeWatch.forget(e2eeKey(sid))
                refreshE2ee(gen)
            }

            // Our own connection to the server.
            is RoomEvent.Reconnecting -> setReconnecting(gen, on = true)
            is RoomEvent.Reconnected -> setReconnecting(gen, on = false)
            is RoomEvent.Disconnected -> roomLost(context, gen, event.reason?.name)
            else -> Unit
        }

        // Group calls keep a roster of who is in the room; P2P calls take the path below.
        if (mutableState.value?.groupId != null) {
            // Taken once so every roster step for this event shares one timestamp.
            val now = System.currentTimeMillis()
            when (event) {
                is RoomEvent.ParticipantConnected -> event.participant.identity?.value?.let { identity ->
                    rosterStep { GroupCallRoster.joined(it, identity, now) }
                }
                // A leave only counts once no other connection with the same identity
                // is left in the room.
                is RoomEvent.ParticipantDisconnected -> {
                    val identity = event.participant.identity?.value
                    val stillHere = newRoom.remoteParticipants.values.any {
                        it !== event.participant && it.identity?.value == identity
                    }
                    if (identity != null && !stillHere) {
                        // Only a loss classed as NETWORK marks the member as dropped rather than
                        // as having left.
                        val dropped = CallContinuity.loss(leaveReason(event.participant)) ==
                            CallContinuity.Loss.NETWORK
                        rosterStep { GroupCallRoster.left(it, identity, dropped, now) }
                    }
                }
                // Poor or lost quality marks the member in the roster.
                is RoomEvent.ConnectionQualityChanged -> {
                    val p = event.participant as? RemoteParticipant
                    p?.identity?.value?.let { identity ->
                        val poor = event.quality == ConnectionQuality.POOR ||
                            event.quality == ConnectionQuality.LOST
                        rosterStep { GroupCallRoster.quality(it, identity, poor, now) }
                        // Keyed by identity, so with several connections the latest report wins.
                        groupLivekit[identity] = livekitWord(event.quality)
                    }
                }
                else -> Unit
            }
            // The order is kept and lists compare by order, so a reshuffle of the same speakers
            // still updates the state.
            if (event is RoomEvent.ActiveSpeakersChanged) {
                // Skipped if the speaking set has not actually changed.
                val speaking = event.speakers.mapNotNull { p ->
                    if (p is LocalParticipant) "@me" else p.identity?.value
                }
                val cur = mutableState.value
                if (cur != null && cur.groupId != null && cur.speaking != speaking) {
                    mutableState.value = cur.copy(speaking = speaking)
                }
            }
            // Membership and track changes redraw the group tiles.
            if (event is RoomEvent.ParticipantConnected ||
                event is RoomEvent.ParticipantDisconnected ||
                event is RoomEvent.TrackSubscribed ||
                event is RoomEvent.TrackUnsubscribed ||
                event is RoomEvent.TrackMuted ||
                event is RoomEvent.TrackUnmuted
            ) refreshGroup(newRoom)
            // Group calls stop here, so the P2P handling below never sees their events.
            return@collect
        }
        when (event) {
            is RoomEvent.ParticipantConnected -> {
                Log.i("SignalCalls", "peer joined the encrypted room")
                // The peer answered, so the pending ring timeout must not end the call.
                ringTimeout?.cancel()
                // Someone is on the line, so the call is in progress.
                mutableState.value?.let {
                    mutableState.value = it.copy(
                        phase = CallPhase.IN_CALL,
                        startedAt = it.startedAt ?: System.currentTimeMillis(),
                    )
                }
                // The peer is present again, so its reconnecting flag is cleared.
                setReconnecting(gen, peer = false)
            }

            // In a P2P call every remote quality report is the peer's.
            is RoomEvent.ConnectionQualityChanged -> {
                if (event.participant is RemoteParticipant) peerLivekit = livekitWord(event.quality)
                else selfLivekit = livekitWord(event.quality)
            }

            is RoomEvent.TrackSubscribed -> {
                Log.i("SignalCalls", "receiving encrypted ${event.track.kind} from peer")
                val track = event.track
                if (track is VideoTrack) {
                    // Only video is kept in the state, and each new video track replaces the
                    // previous one.
                    mutableState.value?.let { mutableState.value = it.copy(remoteVideo = track) }
                }
            }

            // The leave is ignored while any other remote participant remains.
            is RoomEvent.ParticipantDisconnected -> {
                // Any other remote participant counts, whatever its identity.
                val stillHere = newRoom.remoteParticipants.values.any { it !== event.participant }
                if (stillHere) return@collect
                val loss = CallContinuity.loss(leaveReason(event.participant))
                val inCall = mutableState.value?.phase == CallPhase.IN_CALL
                // Whether a leave ends the call depends on both the loss kind and whether the call
                // had reached IN_CALL.
                if (CallContinuity.peerGone(loss, inCall) == CallContinuity.PeerGone.HUNG_UP) {
                    finish(CallNote(R.string.call_note_ended), CallEnd.HUNG_UP, gen)
                } else {
                    Log.i("SignalCalls", "peer's connection left the room; waiting for them to come back")
                    // Take the peer's video off the screen while waiting.
                    mutableState.value?.let { mutableState.value = it.copy(remoteVideo = null) }
                    setReconnecting(gen, peer = true)
                }
            }
            else -> Unit
        }
    }
}
