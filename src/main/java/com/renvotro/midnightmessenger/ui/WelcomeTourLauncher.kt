/*
 * Publishes at most one pending tour request as observable state; open adds a request only when
 * none is pending, and closed clears it only for that same request.
 */
package com.renvotro.midnightmessenger.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WelcomeTourLauncher {
    data class Request(
        val start: Int,
        val preview: Boolean,
        val serial: Long,
        val intro: Boolean = false,
    )

    private val state = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = state.asStateFlow()
    private var serial = 0L

    @Synchronized
    fun open(start: Int = 0, preview: Boolean = false, intro: Boolean = false) {
        if (state.value != null) return
        // A fresh serial keeps two requests with equal arguments unequal, so closing an old one
        // cannot clear a new one.
        serial += 1
        state.value = Request(start, preview, serial, intro)
    }

    @Synchronized
    fun closed(request: Request) {
        if (state.value == request) {
            state.value = null
        }
    }
}
