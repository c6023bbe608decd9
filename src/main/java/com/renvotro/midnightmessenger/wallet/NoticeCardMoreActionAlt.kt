/*
 * A zero-argument callback that forwards each invocation to the receiver's more().
 */
package com.renvotro.midnightmessenger.wallet

internal class NoticeCardMoreActionAlt(private val receiver: EasyWalletActions) : () -> Unit {
    override fun invoke() = receiver.more()
}
