/*
 * A zero-argument callback that forwards each invocation to the receiver's checkAgain().
 */
package com.renvotro.midnightmessenger.wallet

internal class NoticeCardCheckAgainAction(private val receiver: EasyWalletActions) : () -> Unit {
    override fun invoke() = receiver.checkAgain()
}
