package com.renvotro.midnightmessenger.signal

/** Join token for a call room; null when no account is open or the request fails. */
internal fun callToken(room: String): Pair<String, String>? = try {
    // Catches Throwable, not just Exception, so errors also yield null.
    SignalMessaging.account?.callToken(room)
} catch (_: Throwable) { null }
