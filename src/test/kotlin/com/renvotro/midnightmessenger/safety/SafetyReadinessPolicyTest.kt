/*
 * Checks how SafetyReadinessPolicy grades trusted contacts: only those who accepted the role and
 * have a test time count.
 */
package com.renvotro.midnightmessenger.safety

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant

/** Safety readiness counts only trusted contacts who accepted and whose alerts were tested. */
class SafetyReadinessPolicyTest {
    @Test
    fun onlyAcceptedTestedContactsCount() {
        val tested = Instant.parse("2026-12-01T10:00:00Z")
        val ready = List(3) { TrustedContact("c$it", acceptedRole = true, notificationsTestedAt = tested) }
        // Three counted contacts give STRONG with a current review and READY without one.
        assertEquals(SafetyReadiness.STRONG, SafetyReadinessPolicy.evaluate(ready, reviewCurrent = true))
        assertEquals(SafetyReadiness.READY, SafetyReadinessPolicy.evaluate(ready, reviewCurrent = false))
        // One counted, one untested and one who declined leaves a single counted contact, which
        // gives LIMITED.
        val untested = ready.take(1) + TrustedContact("u", acceptedRole = true, notificationsTestedAt = null) + TrustedContact("d", acceptedRole = false, notificationsTestedAt = tested)
        assertEquals(SafetyReadiness.LIMITED, SafetyReadinessPolicy.evaluate(untested, reviewCurrent = true))
    }
}
