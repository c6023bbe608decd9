/*
 * A zero-argument callback that forwards each invocation to the receiver's backup().
 */
package com.renvotro.midnightmessenger.wallet

internal class EasyHomeBackupAction(private val receiver: EasyWalletActions) : () -> Unit {
    override fun invoke() = receiver.backup()
}
