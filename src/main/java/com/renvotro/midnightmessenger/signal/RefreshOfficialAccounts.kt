package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.sync.withLock

/**
 * Sync the current roster of official accounts from the relay, at most once
 * every six hours. A failed pull throttles too.
 */
internal suspend fun refreshOfficialAccounts(now: Long) {
    // 21,600,000 ms is six hours.
    if (now - SignalMessaging.officialsRefreshedAt < 21_600_000L) return
    val account: SignalAccount = SignalMessaging.account ?: return
    // Stamped before the pull, so a failed or empty pull still waits six hours.
    SignalMessaging.officialsRefreshedAt = now
    val count = runCatching { account.refreshOfficialAccounts(now) }.getOrDefault(0)
    // Publishes only if no other account replaced this one during the pull.
    if (count > 0) SignalMessaging.lock.withLock { if (SignalMessaging.account === account) SignalMessaging.publish() }
}
