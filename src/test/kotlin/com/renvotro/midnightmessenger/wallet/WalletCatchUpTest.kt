package com.renvotro.midnightmessenger.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The background catch-up as the app drives it: WalletCatchUpHost attaches and reports resumes,
 * the test-wallet screen claims it while in front, and the runtime page reports progress.
 */
class WalletCatchUpTest {
    private class Engine : WalletCatchUpController.Engine {
        var starts = 0
        var stops = 0
        override fun canStart() = true
        override fun start() { starts++ }
        override fun stop() { stops++ }
    }

    private class Flag(var value: Boolean = true) : WalletCatchUpController.PendingFlag {
        override fun get() = value
        override fun set(value: Boolean) { this.value = value }
    }

    @Test
    fun catchUpRunsInFrontUntilSyncedAndStaysUpToDate() {
        val engine = Engine()
        val pending = Flag()
        val controller = WalletCatchUpController(engine, pending)
        controller.attach()
        controller.resumed(true)
        assertEquals(1, engine.starts)
        controller.engineProgress(false, 0.42f)
        assertEquals(WalletCatchUpController.Status(running = true, fraction = 0.42f), controller.status.value)
        // The test-wallet screen runs its own runtime meanwhile.
        val screen = Any()
        controller.claim(screen)
        assertEquals(1, engine.stops)
        controller.release(screen)
        assertEquals(2, engine.starts)
        controller.engineProgress(true, 1f)
        assertEquals(2, engine.stops)
        assertTrue(controller.status.value.upToDate)
        assertFalse(pending.value)
        // Caught up: a later visit does not start it again.
        controller.resumed(false)
        controller.resumed(true)
        assertEquals(2, engine.starts)
    }

    @Test
    fun aFailureHoldsUntilTheNextVisitAndLateEngineCallsAreIgnored() {
        val engine = Engine()
        val controller = WalletCatchUpController(engine, Flag())
        controller.attach()
        controller.resumed(true)
        controller.engineFailed()
        assertEquals(1, engine.stops)
        controller.conditionsChanged()
        controller.resumed(true)
        assertEquals(1, engine.starts)
        controller.engineProgress(true, 1f)
        assertFalse(controller.status.value.upToDate)
        controller.resumed(false)
        controller.resumed(true)
        assertEquals(2, engine.starts)
    }
}
