/*
 * Turns a call on the held account's founding handle into a Result for callers instead of letting
 * exceptions escape.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SignalMessaging.account
import com.renvotro.midnightmessenger.signal.SignalMessaging.foundingError
import com.renvotro.midnightmessenger.signal.SignalMessaging.words

/** Run [work] on the account's founding handle; failures come back as readable IllegalStateExceptions. */
internal suspend fun <T> foundingCall(work: (Founding) -> T): Result<T> {
  // With no account held, work never runs and the failure carries the set-up-chats-first text.
  val held = account
    ?: return Result.failure(IllegalStateException(words(R.string.notif_err_set_up_chats_first)))
  return try {
    Result.success(work(held.founding))
  } catch (e: Exception) {
    // Only foundingError's text survives; the original exception is not attached as a cause.
    Result.failure(IllegalStateException(foundingError(e)))
  }
}
