/*
 * Callable that starts wallet creation on its receiver, which must be the wallet activity.
 */
package com.renvotro.midnightmessenger.wallet

private class WalletContentCreateWallet(
    private val receiver: Any?,
) : () -> Unit {
    override fun invoke() = (receiver as MidnightTestWalletActivity).createWallet()
}
