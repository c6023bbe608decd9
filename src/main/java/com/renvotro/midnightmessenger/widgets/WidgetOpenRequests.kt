package com.renvotro.midnightmessenger.widgets

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Widget tap targets.
 *
 * The broadcast receiver writes a one-shot request here, to be resolved into
 * navigation and then consumed, so it fires only once.
 */
object WidgetOpenRequests {
    const val ACTION = "com.renvotro.midnightmessenger.WIDGET_OPEN"
    const val EXTRA_TARGET = "target"
    const val EXTRA_SLOT = "slot"
    const val EXTRA_GENERATION = "gen"

    /**
     * A single slot: a new tap overwrites any request not yet consumed.
     */
    private val mutable = MutableStateFlow<Request?>(null)

    /** The pending request, if any. */
    val request: StateFlow<Request?> = mutable

    /**
     * One request. Requests are told apart by [token], not by value: the same
     * widget slot tapped twice in a row is two requests, and each gets a
     * unique token.
     */
    class Request(
        val target: WidgetTarget,
        val slot: Int,
        val generation: Long,
        val token: Long,
    )

    fun open(target: WidgetTarget, slot: Int = -1, generation: Long = -1L) {
        // nanoTime as the token: a fresh value for each request.
        mutable.value = Request(target, slot, generation, System.nanoTime())
    }

    /** Acknowledge a request once it has been acted on, so it fires exactly once. */
    fun consume() {
        mutable.value = null
    }

    /** Consume an open-chat broadcast; true if the intent was ours to handle. */
    fun receive(intent: Intent?): Boolean {
        if (intent?.action != ACTION) return false
        val target = WidgetTarget.of(intent.getStringExtra(EXTRA_TARGET))
        // Slots outside 0..7 become -1, "no slot", so person() returns null rather than reading
        // out of range.
        val slot = intent.getIntExtra(EXTRA_SLOT, -1).let { if (it in 0 until 8) it else -1 }
        val generation = intent.getLongExtra(EXTRA_GENERATION, -1L)
        // An unknown target opens nothing, but the intent still counts as handled because the
        // action matched.
        if (target != null) open(target, slot, generation)
        return true
    }

    /**
     * Resolve a favourite-slot [request] to the live [WidgetPerson]. Null when
     * there is no slot or the slot is stale — a generation mismatch means a
     * different contact sits there now. The returned person is transient and
     * must not outlive the navigation it drives.
     */
    fun person(context: Context, request: Request): WidgetPerson? {
        val snapshot = HomeWidgetStore.read(context)
        // A missing generation extra reads as -1 and only matches a snapshot at -1.
        if (request.slot < 0 || snapshot.generation != request.generation) return null
        return snapshot.person(request.slot)
    }
}
