package com.renvotro.midnightmessenger.wallet

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to createWallet(); the receiver must be a MidnightTestWalletActivity.
 */
private class WalletContentCreateWallet(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    MidnightTestWalletActivity::class.java,
    "createWallet",
    "createWallet()V",
    0,
),
    () -> Unit {
    override fun invoke() = (receiver as MidnightTestWalletActivity).createWallet()
}
