/*
 * Declares suspending founder-console operations, each returning a Result: reading a dashboard
 * snapshot, changing the Founding Pass limit, and pausing treasury automation.
 */
package com.renvotro.midnightmessenger.admin

/** Boundary for the founder console. */
interface FounderDashboardGateway {
    suspend fun snapshot(): Result<FounderDashboardSnapshot>

    suspend fun updateFoundingPassLimit(newLimit: Int): Result<Unit>

    suspend fun pauseTreasuryAutomation(): Result<Unit>
}
