/*
 * Disconnects the wallet adapter and reports the outcome through a notice state, with a different
 * message when the disconnect throws.
 */
package com.renvotro.midnightmessenger

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.wallet.ProductionMidnightNetworkAdapter
import java.util.concurrent.CancellationException

internal suspend fun walletDisconnect(
    adapter: ProductionMidnightNetworkAdapter,
    actionNotice: MutableState<String?>,
) {
    try {
        adapter.disconnect()
        actionNotice.value = "Connection cleared. Local messages and wallet preparation are kept."
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        actionNotice.value = "Balances hidden. Provider disconnect could not be confirmed."
    }
}
