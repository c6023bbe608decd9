/*
 * Checks VerificationPrefs: the observable adult state follows remembered records, and remembering
 * a failed record also resets the published mark to 0.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The age verdict from a passport check: kept, observed, and dropped with what was published for it. */
@RunWith(AppRunner::class)
class VerificationPrefsTest {
    @Test
    fun adultVerdictIsKeptAndLosingItClearsThePublishedMark() {
        val state = VerificationPrefs.verifiedAdultState(ctx)
        assertFalse(state.value)
        VerificationPrefs.remember(ctx, VerificationRecord(verified = true, over18 = true, facematch = true, verifiedAt = 42))
        // Marks the verdict stamped 42 as published, the same value as verifiedAt.
        VerificationPrefs.setPublishedFor(ctx, 42)
        assertTrue(VerificationPrefs.verifiedAdult(ctx) && state.value)
        VerificationPrefs.remember(ctx, VerificationRecord(verified = false))
        assertFalse(state.value)
        // Losing the verdict drops the published mark from 42 to 0.
        assertEquals(0L, VerificationPrefs.publishedFor(ctx))
    }
}
