/*
 * Callable that opens recovery on its receiver, which must be the wallet activity.
 */
package com.renvotro.midnightmessenger.wallet

private class RecoveryRowOpenRecovery(
    private val receiver: Any?,
) : () -> Unit {
    override fun invoke() = (receiver as MidnightTestWalletActivity).openRecovery()
}
