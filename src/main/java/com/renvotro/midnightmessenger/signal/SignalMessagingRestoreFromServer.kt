package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Restores the account from the server-held backup, then publishes the new state.
 */
internal fun restoreFromServer(opened: SignalAccount): SignalAccount.RestoreResult {
    val result = opened.restoreFromServer()
    // Runs only if the restore returns normally. A thrown exception reaches the caller
    // unpublished.
    SignalMessaging.publish()
    return result
}
