/*
 * Checks the helper-status mapping and the one-time missed-ring hint. The two statuses differ only
 * in relay state: OK maps to READY_HELPER and RELAY_UPDATE_PENDING maps to NEEDS_HELPER. The hint
 * reads false at first, true after a missed ring, and false again after hintDone, even when
 * another ring is missed.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The one-time hint after a ring was missed while closed: shown only while nothing can ring, once. */
@RunWith(AppRunner::class)
class RingWhenClosedTest {
    @Test
    fun missedRingHintShowsOnceAndOnlyWhileNothingCanRing() {
        // Runs first so the stored wake state is read in before any status or hint is asked for.
        UnifiedPushWake.load(ctx)
        val ready = UnifiedPushWake.Status(UnifiedPushWake.Distributor("io.heckel.ntfy", "ntfy"), UnifiedPushWake.RelayState.OK)
        val waiting = ready.copy(relay = UnifiedPushWake.RelayState.RELAY_UPDATE_PENDING)
        assertEquals(RingWhenClosed.Status.READY_HELPER, RingWhenClosed.status(ctx, ready))
        assertEquals(RingWhenClosed.Status.NEEDS_HELPER, RingWhenClosed.status(ctx, waiting))
        assertFalse(RingWhenClosed.showHint(ctx))
        RingWhenClosed.missedWhileClosed(ctx)
        assertTrue(RingWhenClosed.showHint(ctx))
        RingWhenClosed.hintDone(ctx)
        // A second miss after hintDone must not bring the hint back, because it is shown at most
        // once.
        RingWhenClosed.missedWhileClosed(ctx)
        assertFalse(RingWhenClosed.showHint(ctx))
    }
}
