/*
 * Suspends for 45 seconds, then acts only if generation gen is still current: an outgoing call is
 * hung up as unanswered, an incoming one is finished as missed, and any other phase is left alone.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.delay

/**
 * Give up on a call that is still ringing after 45 seconds, unless it is no
 * longer the current call.
 */
internal class ArmRingTimeout(private val gen: Long, private val app: Context) {
    suspend fun run() {
        delay(45_000L)
        // The generation check stops a timer from an earlier call from ending a newer one.
        if (!SignalCalls.isCurrent(gen)) return
        // The phase is read after the delay, so a call answered in the meantime falls to the else
        // branch.
        when (SignalCalls.mutableState.value?.phase) {
            CallPhase.CALLING_OUT ->
                SignalCalls.hangUp(
                    app,
                    CallNote(
                        if (SignalCalls.mutableState.value?.ringingThere == true) {
                            R.string.call_note_no_answer
                        } else {
                            R.string.call_note_no_answer_ring
                        }
                    ),
                    CallEnd.NO_ANSWER
                )
            CallPhase.RINGING_IN ->
                SignalCalls.finish(CallNote(R.string.call_note_missed), CallEnd.MISSED, gen)
            else -> Unit
        }
    }
}
