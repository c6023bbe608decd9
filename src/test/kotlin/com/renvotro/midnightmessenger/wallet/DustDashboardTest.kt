/*
 * Builds MidnightWalletSnapshot values against a fixed clock, varying only the DUST amount and the
 * snapshot's time. One snapshot is passed through ProductionMidnightNetworkAdapter via a fake SDK
 * port. The tests then check what WalletDashboardPolicy, MidnightSnapshotPolicy and
 * DustBatteryMath make of it: titles, freshness text, readiness state and the battery level.
 */
package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.math.BigDecimal
import java.time.Instant

/** The wallet dashboard and DUST readiness, from what the network adapter reports. */
class DustDashboardTest {
    /**
     * A fixed instant makes ages exact; the default snapshot time 45 seconds earlier shows as
     * "Updated 45 seconds ago".
     */
    private val now = Instant.parse("2026-12-16T12:00:00Z")

    /**
     * All other figures are fixed. With DUST "2", capacityFraction comes out 0.25, which
     * DustBatteryMath rates HEALTHY.
     */
    private fun snapshot(dust: String, at: Instant = now.minusSeconds(45)) = MidnightWalletSnapshot(
        MidnightConnectionPhase.READY, WalletDataOrigin.OFFICIAL_WALLET_SDK, WalletNetwork.PREVIEW, true,
        BigDecimal("10"), BigDecimal("10"), BigDecimal(dust), BigDecimal("8"), BigDecimal("2"), at, "ok",
    )

    /**
     * Connect always succeeds, and every sync returns the same snapshot.
     */
    private class Port(val snapshot: MidnightWalletSnapshot) : MidnightWalletSdkPort {
        override suspend fun connect() = Result.success(Unit)
        override suspend fun synchronizedSnapshot() = Result.success(snapshot)
        override suspend fun disconnect() = Unit
    }

    @Test
    fun aConnectedWalletShowsFreshDustThatMayPayForProofs() = runBlocking {
        val adapter = ProductionMidnightNetworkAdapter(Port(snapshot("2")))
        adapter.connect()
        val shown = adapter.state.value
        val view = WalletDashboardPolicy.resolve(shown, now)
        assertEquals("Synchronized wallet data", view.title)
        assertEquals("Updated 45 seconds ago", view.freshness)
        assertEquals("Refresh NIGHT & DUST", view.action)
        assertTrue(view.canReveal)
        assertTrue(MidnightSnapshotPolicy.mayAutomaticallyUseDust(shown, now))
        assertEquals(0.25f, MidnightSnapshotPolicy.capacityFraction(shown))
        assertEquals(DustLevel.HEALTHY, DustBatteryMath.level(0.25f))
        adapter.disconnect()
        assertEquals(MidnightConnectionPhase.NOT_CONNECTED, adapter.state.value.phase)
    }

    @Test
    fun staleInconsistentOrEmptyDustPausesProofs() {
        fun state(s: MidnightWalletSnapshot) = MidnightSnapshotPolicy.readiness(s, now).state
        // Freshness boundary: 120 seconds old is still READY, 121 seconds is STALE, and a time one
        // second in the future is STALE too.
        assertEquals(DustReadiness.STALE, state(snapshot("2", now.minusSeconds(121))))
        assertEquals(DustReadiness.READY, state(snapshot("2", now.minusSeconds(120))))
        assertEquals(DustReadiness.STALE, state(snapshot("2", now.plusSeconds(1))))
        // A DUST of 9 against the snapshot's other fixed figures reads as UNAVAILABLE.
        assertEquals(DustReadiness.UNAVAILABLE, state(snapshot("9")))
        // Zero written with decimals still counts as EMPTY.
        assertEquals(DustReadiness.EMPTY, state(snapshot("0.000")))
        // Even with two identical, fresh snapshots, mayReveal refuses when the instant passed
        // third is 61 seconds before now.
        assertFalse(WalletDashboardPolicy.mayReveal(snapshot("2"), snapshot("2"), now.minusSeconds(61), now, true))
    }
}
