package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/**
 * Call a relay directory operation while the messenger is signed in: one
 * shared setup-first error when there's no account, its founding client
 * handed over otherwise.
 */
internal suspend fun <T> SignalMessaging.directoryCall(work: (RelayClient) -> T): Result<T> {
    // Checked before work runs, so work is only ever handed a live account's founding client.
    val signedIn = account
        ?: return Result.failure(IllegalStateException(words(R.string.notif_err_set_up_chats_first)))
    return try {
        Result.success(work(signedIn.founding))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
