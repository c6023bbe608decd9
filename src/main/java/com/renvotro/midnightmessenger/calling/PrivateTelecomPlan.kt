package com.renvotro.midnightmessenger.calling

import com.renvotro.midnightmessenger.signal.CallEnd
import com.renvotro.midnightmessenger.signal.CallPhase
import com.renvotro.midnightmessenger.signal.CallState

/**
 * How a private call shows up in the phone's own call list: given what
 * the call was doing before and after a state change, which steps to
 * hand to the phone (register / disconnect / active), and how a call
 * ended, translated into the phone's disconnect causes.
 */
internal object PrivateTelecomPlan {

    /** Did this state change start a NEW call as far as the phone is concerned? */
    fun newCall(old: CallState?, state: CallState?): Boolean {
        // A missing or ended state never opens a call; steps() treats it only as an end.
        if (state == null || state.phase == CallPhase.ENDED) return false
        if (old == null || old.phase == CallPhase.ENDED) return true
        // Any group change counts as a new call, including joining or leaving a group.
        if (old.groupId != state.groupId) return true
        // Without a group, a different call id is a new call.
        return old.groupId == null && old.callId != state.callId
    }

    /**
     * The phone-list steps for one state change. Disconnect-then-
     * register when a new call replaces the old one: the phone's list
     * wants one row per call.
     */
    fun steps(old: CallState?, state: CallState?): List<TelecomStep> {
        val hadCall = old != null && old.phase != CallPhase.ENDED
        val steps = mutableListOf<TelecomStep>()
        val newCall = newCall(old, state)
        // The old row is closed when a new call replaces it or when the call ends or goes away.
        if (hadCall && (newCall || state == null || state.phase == CallPhase.ENDED)) {
            // A replacing call's end reason belongs to the new call, not the old one.
            val end = (if (newCall) null else state)?.end
            // Whether the old call was ringing in decides reject versus remote for a decline; a
            // null state gives cause 0.
            steps += TelecomStep.Disconnect(cause(end, old!!.phase == CallPhase.RINGING_IN))
        }
        if (state == null || state.phase == CallPhase.ENDED) return steps

        if (newCall) {
            steps += when (state.phase) {
                CallPhase.RINGING_IN -> TelecomStep.AddIncoming(state.video)
                else -> TelecomStep.PlaceOutgoing(state.video, state.groupId != null)
            }
            // A new call that is already connected is registered and marked active in the same
            // batch.
            if (state.phase == CallPhase.IN_CALL) steps += TelecomStep.SetActive
        } else {
            // Same call: answering an incoming ring or getting connected
            // marks it active.
            val answered = old!!.phase == CallPhase.RINGING_IN && state.phase != CallPhase.RINGING_IN
            // Both checks can hold at once, for example RINGING_IN to IN_CALL, yet only one
            // SetActive is added.
            val connected = old.phase != CallPhase.IN_CALL && state.phase == CallPhase.IN_CALL
            if (answered || connected) steps += TelecomStep.SetActive
        }
        return steps
    }

    /**
     * Our end reason into the phone's disconnect cause. Declining a call
     * that was ringing in is a reject; otherwise a decline is remote.
     */
    fun cause(end: CallEnd?, incoming: Boolean): Int = when (end) {
        null -> 0 // UNKNOWN
        CallEnd.HUNG_UP -> 2 // LOCAL
        CallEnd.DECLINED -> if (incoming) 6 /* REJECTED */ else 3 /* REMOTE */
        CallEnd.BUSY -> 7 // BUSY
        CallEnd.NO_ANSWER -> 4 // CANCELED
        CallEnd.MISSED -> 5 // MISSED
        CallEnd.FAILED, CallEnd.DROPPED -> 1 // ERROR
    }
}
