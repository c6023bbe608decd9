/*
 * Three safety confirmations; complete is true only when all three are set.
 */
package com.renvotro.midnightmessenger.wallet

data class RecoverySafetyChecklist(
    val privatePlace: Boolean = false,
    val paperReady: Boolean = false,
    val noDigitalCopy: Boolean = false
) {
    val complete: Boolean get() = privatePlace && paperReady && noDigitalCopy
}
