package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Carries a request to open a reminder. The reminder id is paired with a
// nanoTime stamp so that opening the same reminder again is a new value.
object ReminderOpenRequests {

    private val mutable = MutableStateFlow<Pair<String, Long>?>(null)

    val request: StateFlow<Pair<String, Long>?> = mutable

    fun open(reminderId: String) {
        mutable.value = reminderId to System.nanoTime()
    }

    /**
     * A StateFlow replays its current value to new collectors, so a request left uncleared would
     * be acted on again.
     */
    fun consume() {
        mutable.value = null
    }
}
