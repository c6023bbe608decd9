package com.renvotro.midnightmessenger.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The motion tour's destination rail: carries a requested destination to
 * whoever observes [requests] and navigates there.
 */
object TourNavigation {

    data class Request(val target: String, val serial: Long)

    /**
     * Bumped on every open(), so opening the same target twice still yields an unequal Request.
     * StateFlow drops a value equal to the current one, so without the serial the repeat would
     * never reach observers.
     */
    private var serial = 0L

    private val state = MutableStateFlow<Request?>(null)
    val requests: StateFlow<Request?> = state.asStateFlow()

    private val youPage = MutableStateFlow<String?>(null)

    /**
     * The You page requested by the latest tour step, if it targets one of
     * [YOU_PAGES]; read once through [takeYouPage].
     */
    val pendingYouPage: StateFlow<String?> = youPage.asStateFlow()

    /** Targets that open a page inside the You screen. */
    val YOU_PAGES = setOf("developer", "notifications", "chat-skies",
        "backup", "location")

    @Synchronized
    fun open(target: String) {
        // Set before the request is published, so an observer reacting to the new request already
        // finds the You page pending.
        if (target in YOU_PAGES) youPage.value = target
        state.value = Request(target, ++serial)
    }

    @Synchronized
    fun consumed(request: Request) {
        // Clears only if nothing newer arrived. A request opened after this one was observed stays
        // in place.
        if (state.value == request) state.value = null
    }

    /** Returns the pending You page and clears it. */
    @Synchronized
    fun takeYouPage(): String? = youPage.value.also { youPage.value = null }

    /**
     * A tour target → the screen route that can open it, or null when no
     * screen does (including the wallet while it is hidden).
     */
    fun screenFor(target: String, wallet: Boolean): String? = when (target) {
        "messages", "updates" -> "messages"
        "calls" -> "phone"
        "you", "developer", "notifications", "chat-skies", "backup", "location" -> "you"
        "run-cell" -> "operator"
        "wallet" -> if (wallet) "wallet" else null
        "contacts" -> "contacts"
        "network" -> "network"
        "map" -> "map"
        "community" -> "community"
        else -> null
    }
}
