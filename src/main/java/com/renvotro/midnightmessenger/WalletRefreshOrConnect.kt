/*
 * Refreshes the adapter when the wallet snapshot is READY and otherwise starts a connection, so
 * one action serves both states.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.State
import com.renvotro.midnightmessenger.wallet.MidnightConnectionPhase
import com.renvotro.midnightmessenger.wallet.MidnightWalletSnapshot
import com.renvotro.midnightmessenger.wallet.ProductionMidnightNetworkAdapter

internal suspend fun walletRefreshOrConnect(
    adapter: ProductionMidnightNetworkAdapter,
    walletState: State<MidnightWalletSnapshot>,
) {
    // The phase is read once, at call time.
    if (walletState.value.phase == MidnightConnectionPhase.READY) adapter.refresh()
    else adapter.connect()
}
