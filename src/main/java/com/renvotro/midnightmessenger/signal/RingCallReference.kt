/*
 * Exposes the account's ringCall as a (String, String) -> Boolean function, passing both arguments
 * in order.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

internal class RingCallReference(private val receiver: SignalAccount) : (String, String) -> Boolean {
    override fun invoke(first: String, second: String): Boolean =
        receiver.ringCall(first, second)
}
