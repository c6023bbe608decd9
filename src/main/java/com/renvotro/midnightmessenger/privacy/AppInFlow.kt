package com.renvotro.midnightmessenger.privacy

/**
 * Pure guard for the lock wait after an in-app flow.
 *
 * A flow is covered only while it is not older than CAP_MILLIS and the app was not
 * backgrounded more than a short grace period after the flow started.
 */
object AppInFlow {
    private const val INTERRUPTION_GRACE_MS = 30_000L
    const val CAP_MILLIS = 600_000L

    fun covers(flowAt: Long?, backgroundAt: Long?, now: Long): Boolean {
        if (flowAt == null || now < flowAt) return false
        val interruptedTooLong = backgroundAt != null &&
            backgroundAt - flowAt > INTERRUPTION_GRACE_MS
        return !interruptedTooLong && now - flowAt <= CAP_MILLIS
    }

    /**
     * Passing now as backgroundAt leaves a flow uncovered after 30 s. A covered flow waits until 1
     * ms past the cap, e.g. flow 0, now 10000 gives 590001.
     */
    fun lockWait(flowAt: Long?, now: Long, delayMillis: Long): Long =
        if (!covers(flowAt, now, now)) delayMillis
        else maxOf(delayMillis, flowAt!! + CAP_MILLIS - now + 1L)
}
