/*
 * Wraps the activity as a byte-array function that forwards each call to beginRestore.
 */
package com.renvotro.midnightmessenger.wallet

private class BeginRestoreFunction(
    private val receiver: MidnightWalletRecoveryActivity,
) : (ByteArray) -> Unit {
    override fun invoke(bytes: ByteArray) {
        receiver.beginRestore(bytes)
    }
}
