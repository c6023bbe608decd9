package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shared state for a pending home-safe ask and its status text. */
object HomeSafeRequests {
    /**
     * Only one ask is held at a time; a new one replaces the old.
     */
    enum class Ask { SETUP, SEND }

    /** The pending ask, or null when there is none. */
    var ask by mutableStateOf<Ask?>(null)

    /** Status text, or null when there is none. */
    var status by mutableStateOf<String?>(null)
}
