package com.renvotro.midnightmessenger.signal

import android.content.Context

/**
 * Wait up to 25 for incoming mail. False when there is no account, messaging is off,
 * nothing came or the wait failed.
 */
suspend fun waitForMail(context: Context): Boolean {
    val account = SignalMessaging.account ?: return false
    if (!SignalMessaging.isEnabled(context)) return false

    // Any throw from the wait returns false, the same as no mail arriving.
    return runCatching { account.waitForMail(25) }.getOrDefault(false)
}
