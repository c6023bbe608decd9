/*
 * Holds how a balance splits into hardware-protected, in-app and registered amounts, checked by
 * validAllocation.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

data class HybridWalletAllocation(
    val hardwareProtectedNight: BigDecimal,
    val inAppNight: BigDecimal,
    val registeredNight: BigDecimal,
)
