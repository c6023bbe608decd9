/*
 * Suspending source of the current dashboard state, with failures carried inside Result.
 */
package com.renvotro.midnightmessenger.wallet

interface DustDashboardRepository {
    suspend fun observeCurrent(): Result<DustDashboardState>
}
