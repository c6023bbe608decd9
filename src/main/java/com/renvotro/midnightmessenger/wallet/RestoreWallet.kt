/*
 * Wraps store.restore so that any exception yields false instead of propagating.
 */
package com.renvotro.midnightmessenger.wallet

internal fun restoreWallet(
    activity: MidnightWalletRecoveryActivity,
    entropy: ByteArray,
    replace: Boolean,
): Boolean = runCatching { activity.store.restore(entropy, replace) }.isSuccess
