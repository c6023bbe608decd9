package com.renvotro.midnightmessenger.signal

import kotlinx.coroutines.sync.withLock

/**
 * Confirm any usernames this account has claimed but not yet confirmed, and
 * republish state if at least one was confirmed. No-op without an open account.
 */
internal suspend fun confirmClaimedUsernames() {
    val account = SignalMessaging.account ?: return
    // A thrown failure counts as zero confirmed, so nothing is published.
    val n = runCatching { account.confirmClaimedUsernames() }.getOrDefault(0)
    if (n > 0) SignalMessaging.lock.withLock {
        // Publish only if the same account is still open after confirming.
        if (SignalMessaging.account === account) SignalMessaging.publish()
    }
}
