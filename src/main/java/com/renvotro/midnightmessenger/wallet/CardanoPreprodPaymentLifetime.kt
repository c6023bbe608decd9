/*
 * Tracks at most one active AutoCloseable flow and when it started on the elapsed clock, so
 * callers can check that a flow is current and younger than TIMEOUT_MS, and close it once.
 */
package com.renvotro.midnightmessenger.wallet

internal class CardanoPreprodPaymentLifetime<F : AutoCloseable>(
    private val elapsed: () -> Long,
) {
    @Volatile private var active: F? = null
    @Volatile private var started = 0L

    fun current(): F? = active

    @Synchronized
    fun start(flow: F) {
        check(active == null) { "Payment already active" }
        started = elapsed()
        active = flow
    }

    fun permits(flow: F): Boolean {
        if (active !== flow) return false
        val age = elapsed() - started
        // Identity is rechecked after reading the clock. An age of 59,999 passes, while 60,000 or
        // a negative age fails.
        return age in 0 until TIMEOUT_MS && active === flow
    }

    fun close(expected: F? = active): Boolean {
        val closed =
            synchronized(this) {
                if (expected == null || active !== expected) return false
                active = null
                expected
            }
        closed.close()
        return true
    }

    override fun toString(): String = "CardanoPreprodPaymentLifetime(redacted)"

    companion object {
        const val TIMEOUT_MS = 60_000L
    }
}
