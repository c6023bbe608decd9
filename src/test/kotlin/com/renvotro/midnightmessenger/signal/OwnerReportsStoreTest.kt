/*
 * Writes one triage through OwnerReportsStore.set and reads it back by opening the sealed file
 * directly and decoding it. It then round-trips MAX+2 entries through encode and decode to see
 * which survive the cap.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.host.AppRunner
import com.renvotro.midnightmessenger.signal.SignalHarness.ctx
import com.renvotro.midnightmessenger.signalpilot.ReportStatus
import com.renvotro.midnightmessenger.signalpilot.ReportTriage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The owner's triage of reports: a status set is kept sealed on disk and read back; the cap keeps open ones. */
@RunWith(AppRunner::class)
class OwnerReportsStoreTest {
    @Test
    fun triageIsKeptAndTheCapEvictsOldResolvedFirst() = runBlocking {
        assertTrue(OwnerReportsStore.set(ctx, "report-1", ReportStatus.RESOLVED, now = 5))
        assertEquals(ReportStatus.RESOLVED, OwnerReportsStore.decode(SealedJsonFile("midnight_select_owner_reports_v1", "owner-reports-v1.bin").read(ctx)!!)["report-1"]!!.status)
        // Builds MAX+1 resolved entries, r0 to rMAX, with resolvedAt equal to their index, plus
        // one NEW entry. That makes MAX+2 in all, so exactly two must be dropped.
        val many = (0..OwnerReportsStore.MAX).associate { i -> "r$i" to ReportTriage(ReportStatus.RESOLVED, resolvedAt = i.toLong()) } +
            ("open" to ReportTriage(ReportStatus.NEW))
        val kept = OwnerReportsStore.decode(OwnerReportsStore.encode(many))
        assertEquals(OwnerReportsStore.MAX, kept.size)
        // The two lowest resolvedAt values, r0 and r1, are evicted, while the open entry stays.
        assertTrue("open" in kept && "r0" !in kept && "r1" !in kept && "r2" in kept)
    }
}
