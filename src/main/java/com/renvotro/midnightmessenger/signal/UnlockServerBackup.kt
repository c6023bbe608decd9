package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Fetch and open a server backup with the previous code and password, then publish.
 * Returns null when it failed.
 */
suspend fun unlockServerBackup(account: SignalAccount, previousCode: String, password: String): SignalAccount.RestoreResult? {
    val restored = runCatching { account.unlockServerBackup(previousCode, password) }.getOrNull()
    // Runs whether the unlock succeeded or threw, so a failed attempt is still published.
    SignalMessaging.publish()
    return restored
}
