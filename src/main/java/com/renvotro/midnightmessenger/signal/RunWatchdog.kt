package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.util.Log
import com.renvotro.midnightmessenger.signalpilot.GroupCallRoster
import kotlinx.coroutines.delay

internal suspend fun runWatchdog(gen: Long, app: Context) {
    var phaseAt: CallPhase? = null
    var since = System.currentTimeMillis()
    while (SignalCalls.isCurrent(gen)) {
        // Once the state is cleared, the watchdog ends without dropping or hanging up.
        val s = SignalCalls.mutableState.value ?: return
        // While privateRouteFailed is set, the timer restarts on every pass, so the connect limit
        // counts from the latest pass.
        if (s.phase != phaseAt || s.privateRouteFailed) {
            phaseAt = s.phase
            since = System.currentTimeMillis()
        }
        val limit = CallLifecycle.connectLimitMs(s.phase, s.privateRoute, s.privateRouteFailed)

        // In a group call, expire roster entries that are still marked as reconnecting.
        if (s.groupId != null && s.people.any { it.state == GroupCallRoster.State.RECONNECTING }) {
            SignalCalls.rosterStep { GroupCallRoster.expire(it, System.currentTimeMillis()) }
        }

        // The reconnect grace is judged by the clock directly.
        if (s.reconnecting && s.phase == CallPhase.IN_CALL &&
            CallContinuity.expired(SignalCalls.reconnectSince, System.currentTimeMillis())) {
            SignalCalls.drop(gen)
            return
        }

        SignalCalls.refreshE2ee(gen)
        // A null limit means this phase has no connect deadline.
        if (limit != null && System.currentTimeMillis() - since >= limit) {
            Log.w("SignalCalls", "call never connected; ending it")
            val note = SignalCalls.connectFailedNote(gen)
            // A group call is finished locally; a 1:1 call is hung up.
            if (s.groupId != null) {
                SignalCalls.finish(note, CallEnd.FAILED, gen)
            } else {
                SignalCalls.hangUp(app, note, CallEnd.FAILED)
            }
            return
        }
        // Checks run once a second, so a timeout can fire up to a second late.
        delay(1000)
    }
}
