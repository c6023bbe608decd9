/*
 * Measures startup and inbox-refresh durations against an injected millisecond clock and publishes
 * them as StartupSnapshot values through a StateFlow. start resets the baseline. frameReady and
 * inboxReady keep their first measurement, while refreshStarted and refreshFinished bracket each
 * refresh. Every mutator is synchronized, so each copy-and-replace of the snapshot starts from the
 * latest one.
 */
package com.renvotro.midnightmessenger.testing

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StartupTimings(private val clockMillis: () -> Long) {
    private val mutable = MutableStateFlow(StartupSnapshot())
    val state: StateFlow<StartupSnapshot> = mutable
    private var started = clockMillis()
    private var refreshStarted: Long? = null

    @Synchronized
    fun start() {
        started = clockMillis()
        refreshStarted = null
        mutable.value = StartupSnapshot()
    }

    @Synchronized
    fun frameReady() {
        if (mutable.value.firstFrameMillis == null) {
            mutable.value = mutable.value.copy(firstFrameMillis = elapsed(started))
        }
    }

    @Synchronized
    fun inboxReady() {
        mutable.value = mutable.value.copy(
            inboxReadyMillis = mutable.value.inboxReadyMillis ?: elapsed(started),
            inboxFailed = false,
        )
    }

    @Synchronized
    fun inboxFailed() {
        mutable.value = mutable.value.copy(inboxFailed = true)
    }

    @Synchronized
    fun retryInbox() {
        mutable.value = mutable.value.copy(inboxFailed = false)
    }

    @Synchronized
    fun refreshStarted() {
        refreshStarted = clockMillis()
        mutable.value = mutable.value.copy(refreshMillis = null, refreshPhase = InboxRefreshPhase.RUNNING)
    }

    @Synchronized
    fun refreshFinished(phase: InboxRefreshPhase) {
        require(phase != InboxRefreshPhase.RUNNING)
        mutable.value = mutable.value.copy(
            refreshMillis = refreshStarted?.let(::elapsed),
            refreshPhase = phase,
        )
        // Cleared so a repeated finish without a new start reports a null duration.
        refreshStarted = null
    }

    /**
     * Clamped so a clock stepping backwards gives 0 rather than a negative duration.
     */
    private fun elapsed(from: Long): Long = (clockMillis() - from).coerceAtLeast(0L)
}
