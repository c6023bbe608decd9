package com.renvotro.midnightmessenger.security

import org.junit.Assert.assertEquals
import org.junit.Test

/** Live capabilities stay locked until their evidence is in; mainnet needs its explicit approval on top. */
class LiveCapabilityGateTest {
    private val none = ReleaseEvidence(false, false, false, false, false, false, false, false, false, false, false, false)
    private val all = ReleaseEvidence(true, true, true, true, true, true, true, true, true, true, true, false, true, true, true)

    @Test
    fun capabilitiesOpenOnlyWithTheirEvidence() {
        LiveCapability.entries.forEach { assertEquals(it.name, ReleaseDecision.KEEP_LOCKED, LiveCapabilityGate.evaluate(it, none)) }
        assertEquals(ReleaseDecision.ENABLE, LiveCapabilityGate.evaluate(LiveCapability.WALLET_TRANSACTION, all))
        assertEquals(ReleaseDecision.KEEP_LOCKED, LiveCapabilityGate.evaluate(LiveCapability.MAINNET, all))
        assertEquals(ReleaseDecision.ENABLE, LiveCapabilityGate.evaluate(LiveCapability.MAINNET, all.copy(mainnetExplicitlyApproved = true)))
        // Every check but the physical-device tests still keeps everything locked.
        assertEquals(ReleaseDecision.KEEP_LOCKED, LiveCapabilityGate.evaluate(LiveCapability.PRIVATE_SEND, all.copy(physicalDeviceTestsPassed = false)))
    }
}
