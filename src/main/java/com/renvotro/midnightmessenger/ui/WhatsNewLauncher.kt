package com.renvotro.midnightmessenger.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Requests the "What's New" tour. At most one request is pending at a time.
 */
object WhatsNewLauncher {

    private var serial = 0L

    private val state = MutableStateFlow<WelcomeTourLauncher.Request?>(null)

    val request: StateFlow<WelcomeTourLauncher.Request?> = state.asStateFlow()

    /** Opens the tour unless a request is already pending. */
    @Synchronized
    fun open(preview: Boolean = false) {
        if (state.value == null) {
            // Pre-incrementing makes the first serial 1 and gives each later request a new number.
            state.value = WelcomeTourLauncher.Request(0, preview, ++serial)
        }
    }

    /** Clears [request] if it is still the pending one. */
    @Synchronized
    fun closed(request: WelcomeTourLauncher.Request) {
        // A late close of an older request leaves a newer pending one in place.
        if (state.value == request) {
            state.value = null
        }
    }
}
