/*
 * Reapplies screen protection on MainActivity each time a protection state arrives.
 */
package com.renvotro.midnightmessenger

import com.renvotro.midnightmessenger.privacy.AppProtectionState

import kotlinx.coroutines.flow.FlowCollector

internal class ProtectionStateCollector(
    private val activity: MainActivity,
) : FlowCollector<AppProtectionState> {
    /**
     * The state itself is not read here, so repeated values still trigger a reapply.
     */
    override suspend fun emit(value: AppProtectionState) {
        activity.applyScreenProtection()
    }
}
