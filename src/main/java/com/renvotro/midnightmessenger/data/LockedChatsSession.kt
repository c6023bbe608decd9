/*
 * Holds one process-wide unlocked flag, false at start, which unlock and relock set and observers
 * read as a StateFlow.
 */
package com.renvotro.midnightmessenger.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object LockedChatsSession {
    private val mutable = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = mutable

    fun unlock() { mutable.value = true }
    fun relock() { mutable.value = false }
}
