/*
 * Exposes the account's isBlocked check as a plain (String) -> Boolean function value.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

internal class IsBlockedReference(private val receiver: SignalAccount) : (String) -> Boolean {
    override fun invoke(value: String): Boolean =
        receiver.isBlocked(value)
}
