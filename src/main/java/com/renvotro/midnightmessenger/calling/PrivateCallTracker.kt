/*
 * Turns a stream of call states into one RecentCall per private call. onState starts tracking on a
 * new call id and marks the connect time on the first IN_CALL state. finish closes the tracked
 * call when the state clears, ends or moves to another id.
 */
package com.renvotro.midnightmessenger.calling

import com.renvotro.midnightmessenger.signal.CallPhase
import com.renvotro.midnightmessenger.signal.CallState

class PrivateCallTracker {
    private var current: Tracking? = null

    fun onState(state: CallState?, now: Long): RecentCall? {
        if (state == null || state.phase == CallPhase.ENDED) return finish(now)
        // Group calls and states without a peer or call id are ignored, and the tracked call is
        // left untouched.
        if (state.groupId != null || state.peerAccountId.isEmpty() || state.callId.isEmpty()) return null
        val result = if (current?.callId != state.callId) {
            finish(now).also {
                current = Tracking(
                    callId = state.callId,
                    peer = state.peerAccountId,
                    video = state.video,
                    incoming = state.phase == CallPhase.RINGING_IN,
                    at = now
                )
            }
        } else {
            null
        }
        if (state.phase == CallPhase.IN_CALL && current?.connectedAt == null) {
            current?.connectedAt = state.startedAt ?: now
        }
        return result
    }

    private fun finish(now: Long): RecentCall? {
        val call = current ?: return null
        current = null
        val connected = call.connectedAt
        val direction = when {
            // An unconnected call is MISSED if it first appeared ringing in, else NO_ANSWER.
            connected != null && call.incoming -> RecentDirection.INCOMING
            connected != null -> RecentDirection.OUTGOING
            call.incoming -> RecentDirection.MISSED
            else -> RecentDirection.NO_ANSWER
        }
        return RecentCall(
            id = CallRecentsModel.newId(),
            kind = RecentKind.PRIVATE,
            direction = direction,
            at = call.at,
            seconds = connected?.let { ((now - it) / 1000).coerceIn(0, 604_800).toInt() } ?: 0,
            accountId = call.peer,
            video = call.video
        )
    }

    private class Tracking(val callId: String, val peer: String, val video: Boolean, val incoming: Boolean, val at: Long,
                           var connectedAt: Long? = null)
}
