package com.renvotro.midnightmessenger.wallet

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to openRecovery(); the receiver must be a MidnightTestWalletActivity.
 */
private class RecoveryRowOpenRecovery(
    receiver: Any?,
) : FunctionReferenceImpl(
    0,
    receiver,
    MidnightTestWalletActivity::class.java,
    "openRecovery",
    "openRecovery()V",
    0,
),
    () -> Unit {
    override fun invoke() = (receiver as MidnightTestWalletActivity).openRecovery()
}
