package com.renvotro.midnightmessenger.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Exposes a counter that [lockedPulse] emits each time a chat gets locked. */
object LockedChatsMotion {
    private val mutable = MutableStateFlow(0)

    val lockedPulse: StateFlow<Int> = mutable

    fun chatLocked() {
        // Each lock yields a new value, since StateFlow never re-emits an equal one.
        mutable.value += 1
    }
}
