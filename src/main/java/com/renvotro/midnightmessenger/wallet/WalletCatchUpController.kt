package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The wallet catch-up lifecycle: decides whether a background sync should be running
 * and owns the start/stop decision of the [Engine] from a single place. Every caller
 * REPORTS its conditions and this object DECIDES; it also keeps the UI-facing [status].
 */
class WalletCatchUpController(
    private val engine: Engine,
    private val pending: PendingFlag,
) {
    /** Set by [attach], cleared by [detach]. */
    private var attached = false

    /** Owners that need the engine paused. */
    private val pausers = mutableSetOf<Any>()

    /** A catch-up already stopped on an error — hold off until the next resume. */
    private var failedThisVisit = false

    /** Whether the app is currently in front, as reported by [resumed]. */
    private var resumed = false

    /** The catch-up THIS controller started is still running. */
    private var running = false

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    val isRunning: Boolean get() = running

    interface Engine { fun canStart(): Boolean; fun start(); fun stop() }

    data class Status(val running: Boolean = false, val fraction: Float? = null, val upToDate: Boolean = false)

    fun attach() { attached = true; reconcile() }

    fun detach() { attached = false; reconcile() }

    /** The app came to the front (or left it). Coming to the front clears the failure
     *  latch. */
    fun resumed(inFront: Boolean) {
        // Only the move from background to front clears the latch; repeated resumed(true) calls
        // keep a failure held.
        if (inFront && !resumed) failedThisVisit = false
        resumed = inFront
        reconcile()
    }

    /** [owner] needs the catch-up paused until it calls [release]. */
    fun claim(owner: Any) { pausers.add(owner); reconcile() }

    fun release(owner: Any) {
        // Owners live in a set: claiming twice needs one release, and releasing an unknown owner
        // changes nothing.
        if (pausers.remove(owner)) reconcile()
    }

    /** Keeps the "there is work to catch up on" flag in step with the wallet's sync
     *  state. */
    fun walletProgress(synced: Boolean) {
        // Writes only on disagreement: synced with pending true clears it; not synced with pending
        // false sets it.
        if (pending.get() == synced) pending.set(!synced)
    }

    /** An engine update, ignored unless this controller started the catch-up. Once
     *  synced, the catch-up is ended and the status shows "up to date". */
    fun engineProgress(synced: Boolean, fraction: Float?) {
        // Drops late callbacks that arrive after this controller stopped the engine.
        if (!running) return
        walletProgress(synced)
        if (synced) {
            // Set before reconcile, whose stop branch then keeps "up to date"; pending was just
            // cleared, so wanted() is false and the engine stops.
            _status.value = Status(upToDate = true)
            reconcile()
        } else {
            // A null fraction keeps the last known one.
            _status.value = Status(running = true, fraction = fraction ?: _status.value.fraction)
        }
    }

    /** The catch-up stopped on an error. Latch it until the next resume — but ONLY if
     *  this controller is the one that started it. */
    fun engineFailed() {
        if (!running) return
        failedThisVisit = true
        reconcile()
    }

    /** A condition outside this object changed — ask again. A latched failure still
     *  holds: it clears on the next resume. */
    fun conditionsChanged() = reconcile()

    private fun wanted(): Boolean =
        attached && resumed && pausers.isEmpty() && !failedThisVisit && pending.get() && engine.canStart()

    private fun reconcile() {
        val want = wanted()
        when {
            // running and status are set before start(), so a progress or failure callback made
            // from inside start() is not dropped.
            want && !running -> { running = true; _status.value = Status(running = true); engine.start() }
            !want && running -> {
                // Cleared before stop() so callbacks raised during stop are ignored.
                running = false
                engine.stop()
                // Keep a "caught up" on screen; otherwise show nothing yet.
                if (!_status.value.upToDate) _status.value = Status()
            }
        }
    }

    /** Where the "there is work to catch up on" flag is stored. */
    interface PendingFlag { fun get(): Boolean; fun set(value: Boolean) }
}
