package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Undo-send countdown: a send is HELD (not put on the wire) for a
 * [windowMs]-long window, during which the sender can undo. When the
 * window elapses without an undo the message releases; an undo drops
 * it entirely so it NEVER sends.
 *
 * Transport-agnostic: [hold] takes the actual send as a callback.
 * [dispatcher] and [windowMs] can be overridden from inside the
 * module.
 */
object UndoSend {
    /** An in-flight held send.
     *
     * A single send's lifecycle, held → released or dropped.
     * [gate] resolves true ("commit") or false ("drop");
     * [hold]'s coroutine suspends on it. [startedAt] is when the
     * hold began. */
    class Pending(val key: String, val text: String, val startedAt: Long, internal val gate: CompletableDeferred<Boolean>)

    /** What happened after [hold]. */
    sealed interface Outcome {
        /** Freed from the hold. */
        data class Sent(val error: String?) : Outcome

        /** Killed during the window. */
        data object Undone : Outcome
    }

    /** The countdown window (ms); 5 s. */
    internal var windowMs: Long = 5_000L

    /** Dispatcher for the hold coroutines; Main's immediate
     * dispatcher by default. */
    internal var dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate

    /** Lazily-built scope reused across every [hold].
     * `SupervisorJob` so one hold's failure can't cancel
     * another's. */
    private val scope: CoroutineScope by lazy { CoroutineScope(SupervisorJob() + dispatcher) }

    /** The live hold per key. Empty when no window is open.
     * Snapshot state, so composition observes inserts and
     * removals. */
    val pending: SnapshotStateMap<String, Pending> = mutableStateMapOf()

    /** Start the countdown for [key]. Fires [send] unless an
     * [undo] drops it first. If a hold already exists for [key] it
     * is replaced — the prior countdown is released (its message
     * sends) so you can't stack two windows on one key. [now] is
     * the hold start, stamped onto the [Pending]; defaults to
     * wall-clock. */
    suspend fun hold(key: String, text: String, now: Long = System.currentTimeMillis(), send: suspend () -> String?): Outcome {
        // Replacing an in-flight hold: release it (→ sends) so the
        // previous countdown's owner isn't left hanging.
        pending[key]?.gate?.complete(true)
        // A fresh gate per hold, so undo or release on this key reaches only this hold.
        val gate = CompletableDeferred<Boolean>()
        val p = Pending(key, text, now, gate)
        pending[key] = p
        // The work runs in the shared scope, not the caller's job; if the caller is cancelled
        // while awaiting, the hold still finishes and may send.
        return scope
            .async {
                // Race the window against undo. `undo()` flips the
                // gate to false → we drop. Otherwise the window lapses
                // and we commit.
                val commit = withTimeoutOrNull(windowMs) { gate.await() } ?: true
                // Identity check: a newer hold for the same key may already be stored, and
                // removing it would leave that hold without an undo.
                if (pending[key] === p) pending.remove(key)
                // The entry is gone before send() starts, so undo() during the send returns false.
                // Sent carries whatever send() returned.
                if (commit) Outcome.Sent(send()) else Outcome.Undone
            }.await()
    }

    /** The user tapped Undo. True if there was a live hold to kill. */
    fun undo(key: String): Boolean {
        val g = pending[key]?.gate ?: return false
        // Complete(false) = "drop". If the gate was already
        // completed, complete() is a no-op and we return false.
        return g.complete(false)
    }

    /** Tap-to-send-now: release a live hold immediately.
     *
     * Completes its gate true so [hold] sends at once instead of
     * waiting out the window. No-op when nothing is pending for
     * [key]. */
    fun releaseNow(key: String) {
        pending[key]?.gate?.complete(true)
    }

    /** Release every live hold immediately (snapshot the values
     * first so completion doesn't mutate the map we're iterating). */
    fun releaseAll() {
        pending.values.toList().forEach { it.gate.complete(true) }
    }
}
