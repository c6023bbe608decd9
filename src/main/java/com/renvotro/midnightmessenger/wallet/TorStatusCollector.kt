/*
 * Flow collector that passes every emitted Tor status straight to the activity's applyRoute.
 */
package com.renvotro.midnightmessenger.wallet

import com.renvotro.midnightmessenger.privacy.TorStatus
import kotlinx.coroutines.flow.FlowCollector

internal class TorStatusCollector(
    private val activity: MidnightTestWalletActivity,
) : FlowCollector<TorStatus> {
    override suspend fun emit(value: TorStatus) = activity.applyRoute(value)
}
