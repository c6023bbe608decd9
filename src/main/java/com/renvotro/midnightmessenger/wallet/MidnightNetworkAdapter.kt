/*
 * Defines a network backend that connects, refreshes and disconnects, publishing wallet snapshots
 * through a flow.
 */
package com.renvotro.midnightmessenger.wallet

import kotlinx.coroutines.flow.Flow

internal interface MidnightNetworkAdapter {
    val state: Flow<MidnightWalletSnapshot>
    suspend fun connect(): Result<Unit>
    suspend fun disconnect()
    suspend fun refresh(): Result<MidnightWalletSnapshot>
}
