package com.renvotro.midnightmessenger

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.renvotro.midnightmessenger.wallet.MidnightConnectionPhase
import com.renvotro.midnightmessenger.wallet.MidnightWalletSnapshot
import com.renvotro.midnightmessenger.wallet.ProductionMidnightNetworkAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

// Waits for the wallet phase to match, then refreshes once a minute while the wallet is ready.
internal suspend fun walletRefreshLoop(
    adapter: ProductionMidnightNetworkAdapter,
    walletState: State<MidnightWalletSnapshot>,
) {
    while (true) {
        // Suspends until the phase is READY, returning at once if it already is; it never
        // refreshes on any other phase.
        snapshotFlow { walletState.value.phase }
            .first(::isPhaseReady)
        delay(60_000)
        // The phase is checked again because it may have left READY during the one-minute delay.
        if (walletState.value.phase == MidnightConnectionPhase.READY) adapter.refresh()
    }
}
