package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** In-process requests to open a chat, newest request wins. */
object SignalOpenRequests {
    private val mutable = MutableStateFlow<Pair<String, Long>?>(null)

    /**
     * `peerAccountId` to open paired with a `System.nanoTime()` stamp. The stamp
     * makes repeated requests for the same peer distinct, since a `StateFlow`
     * does not emit a value equal to the current one.
     */
    val request: StateFlow<Pair<String, Long>?> = mutable

    /** Requests that [peerAccountId]'s chat be opened. */
    fun open(peerAccountId: String) {
        mutable.value = peerAccountId to System.nanoTime()
    }

    /** Clears the pending request once it has been handled. */
    fun consume() {
        // Null means a collector that starts later will not see the old request again.
        mutable.value = null
    }
}
