package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.ProfileVideoRef
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch a profile video published by another account. Failures collapse to
 * null.
 */
internal suspend fun profileVideoBytes(ref: ProfileVideoRef): ByteArray? = withContext(Dispatchers.IO) {
    // No account yields null from the safe call, and thrown failures are also mapped to null.
    runCatching { SignalMessaging.account?.profileVideoBytes(ref) }.getOrNull()
}
