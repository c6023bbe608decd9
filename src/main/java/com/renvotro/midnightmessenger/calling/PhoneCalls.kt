/*
 * Process-wide holder that exposes the call list, audio state, add-call flag and last ended call
 * as flows, along with the service that the action receiver uses.
 */
package com.renvotro.midnightmessenger.calling

import android.telecom.CallAudioState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PhoneCalls {
    /**
     * Null when no service is set, so callers must skip the action.
     */
    var service: MidnightInCallService? = null
    private val mutable = MutableStateFlow<List<PhoneCallView>>(emptyList())
    val state: StateFlow<List<PhoneCallView>> = mutable.asStateFlow()
    val audio = MutableStateFlow<CallAudioState?>(null)
    val addCallAllowed = MutableStateFlow(false)
    val ended = MutableStateFlow<EndedPhoneCall?>(null)

    /**
     * Replaces the whole list at once, and setting an equal list emits nothing.
     */
    fun publish(calls: List<PhoneCallView>) {
        mutable.value = calls
    }
}
