package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Operator-layer call. A 404 from the relay means it does not support
 * operators, which gets its own message instead of the generic description.
 */
internal suspend fun <T> operatorCall(work: (SignalAccount) -> T): Result<T> = withContext(Dispatchers.IO) {
    // The account is read once, so work runs against that same snapshot.
    val account = SignalMessaging.account
        ?: return@withContext Result.failure(IllegalStateException(
            SignalMessaging.words(R.string.notif_err_set_up_chats_first)))
    try {
        Result.success(work(account))
    } catch (e: Exception) {
        // Only a RelayException with status 404 gets the unsupported-operators text; every other
        // failure, including other relay statuses, goes through describe.
        Result.failure(IllegalStateException(
            if ((e as? RelayException)?.status == 404)
                SignalMessaging.words(R.string.notif_err_operators_unsupported)
            else SignalMessaging.describe(e)))
    }
}
