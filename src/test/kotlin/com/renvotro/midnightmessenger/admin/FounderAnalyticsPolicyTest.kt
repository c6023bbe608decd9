/*
 * Checks that a region of 100 is published while 99 is withheld.
 */
package com.renvotro.midnightmessenger.admin

import org.junit.Assert.assertEquals
import org.junit.Test

/** The founder dashboard's figures: small regions never published, and cohort limits within proof capacity. */
class FounderAnalyticsPolicyTest {
    @Test
    fun smallRegionsStayHiddenAndLimitsFitTheProofCapacity() {
        val regions = listOf(PrivateRegionBucket("Europe", 100), PrivateRegionBucket("Oceania", 99))
        assertEquals(listOf("Europe"), FounderAnalyticsPolicy.publishableRegions(regions).map { it.broadRegion })
        // With 300 and 3 as the other arguments, a limit of 100 is allowed but 101 exceeds
        // capacity. The same 100 without strong authentication is refused for that reason.
        assertEquals(CohortLimitDecision.ALLOW, FounderAnalyticsPolicy.evaluateCohortLimit(100, 300, 3, true))
        assertEquals(CohortLimitDecision.INSUFFICIENT_CAPACITY, FounderAnalyticsPolicy.evaluateCohortLimit(101, 300, 3, true))
        assertEquals(CohortLimitDecision.REQUIRES_STRONG_AUTH, FounderAnalyticsPolicy.evaluateCohortLimit(100, 300, 3, false))
    }
}
