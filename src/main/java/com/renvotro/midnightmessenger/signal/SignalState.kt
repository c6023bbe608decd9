package com.renvotro.midnightmessenger.signal

/** State of the messaging feature. */
sealed interface SignalState {
    /** Not known yet. */
    data object Loading : SignalState

    /** Messaging is off. */
    data object Off : SignalState

    /** Setup is still needed. */
    data object NeedsSetup : SignalState

    /** Ready to use. */
    data class Ready(val revision: Int) : SignalState

    /** Cannot be used right now, for [reason]. */
    data class Unavailable(val reason: String) : SignalState
}
