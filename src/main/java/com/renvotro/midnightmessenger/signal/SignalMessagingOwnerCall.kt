/*
 * Runs an owner action on the IO dispatcher and reports a missing account or a thrown exception as
 * a failed Result.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owner action against the signed-in account; any failure is wrapped by
 * [SignalMessaging.ownerProblem].
 */
internal suspend fun <T> ownerCall(work: (SignalAccount) -> T): Result<T> = withContext(Dispatchers.IO) {
    // The account is read once, so work gets this same instance.
    val account = SignalMessaging.account
        ?: return@withContext Result.failure(IllegalStateException(
            SignalMessaging.words(R.string.notif_err_set_up_chats_first)))
    try {
        Result.success(work(account))
    } catch (e: Exception) {
        // Only Exceptions are caught, and ownerProblem builds the failure.
        Result.failure(SignalMessaging.ownerProblem(e))
    }
}
