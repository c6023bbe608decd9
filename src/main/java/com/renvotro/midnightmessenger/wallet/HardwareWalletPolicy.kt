/*
 * Encodes the wallet's hardware rules: hardware private keys are never imported, only officially
 * supported devices may sign, and an allocation must split the total exactly.
 */
package com.renvotro.midnightmessenger.wallet

import java.math.BigDecimal

object HardwareWalletPolicy {
    fun mayImportHardwarePrivateKey(): Boolean = false

    fun mayRequestSignature(device: HardwareWalletDevice): Boolean =
        device.support == HardwareSupport.OFFICIALLY_SUPPORTED

    fun validAllocation(allocation: HybridWalletAllocation, totalNight: BigDecimal): Boolean {
        if (allocation.hardwareProtectedNight < BigDecimal.ZERO || allocation.inAppNight < BigDecimal.ZERO || allocation.registeredNight < BigDecimal.ZERO) return false
        // compareTo ignores scale, so 1.0 plus 0 matches a total of 1.00.
        return (allocation.hardwareProtectedNight + allocation.inAppNight).compareTo(totalNight) == 0 &&
            allocation.registeredNight <= totalNight
    }
}
