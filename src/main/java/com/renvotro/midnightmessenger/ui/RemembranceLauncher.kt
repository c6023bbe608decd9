package com.renvotro.midnightmessenger.ui

import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** One-shot triggers for the remembrance overlay (a monotonic serial means "every trigger
 * opens the overlay", independent of value-equality on the request itself). */
object RemembranceLauncher {
    data class Request(val serial: Int, val preview: Boolean)

    /**
     * Each open gets a new serial, so the new Request never equals the current one, and StateFlow,
     * which skips equal values, still emits it.
     */
    private var serial = 0
    private val state = MutableStateFlow<Request?>(null)
    val request: StateFlow<Request?> = state

    /** Preview switch: show the ceremony regardless of the date. */
    @Volatile
    var previewDay = false

    fun open(preview: Boolean = false) {
        serial += 1
        state.value = Request(serial, preview)
    }

    fun closed(request: Request) {
        // Clears only if no newer request has replaced this one, so closing a stale overlay leaves
        // a later one open.
        if (state.value == request) state.value = null
    }

    /** Whether the ceremony applies today: always with previewDay, otherwise on the
     * remembrance date. */
    fun showsToday(): Boolean =
        previewDay || Remembrance.isRemembranceDay(LocalDate.now())
}
