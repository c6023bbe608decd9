/*
 * Dashboard snapshot: network, preformatted amounts, capacity fraction, regeneration label and
 * activity history.
 */
package com.renvotro.midnightmessenger.wallet

data class DustDashboardState(
    val network: WalletNetwork,
    val nightRegistered: String,
    val availableDust: String,
    val dustCapacity: String,
    val capacityFraction: Float,
    val regenerationLabel: String,
    val activity: List<DustActivity>,
)
