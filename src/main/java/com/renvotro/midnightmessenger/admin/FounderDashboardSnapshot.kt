/*
 * Holds one point-in-time read of founder dashboard figures, with treasury and dust amounts kept
 * as preformatted display strings and capturedAt recording when the read was taken.
 */
package com.renvotro.midnightmessenger.admin

import java.time.Instant

data class FounderDashboardSnapshot(
    val totalUsers: Long,
    val activeUsers30Days: Long,
    val weeklyGrowthPercent: Double,
    val foundingPassesActive: Int,
    val foundingPassLimit: Int,
    val treasuryNightDisplay: String,
    val availableDustDisplay: String,
    val dustRegenerationDisplay: String,
    val estimatedProofCapacity: Long,
    val regionBuckets: List<PrivateRegionBucket>,
    val capturedAt: Instant,
)
