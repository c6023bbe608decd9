package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signal.SignalMessaging.account
import com.renvotro.midnightmessenger.signal.SignalMessaging.words
import com.renvotro.midnightmessenger.widgets.HomeWidgets

/** Ask the relay for its network status, timing the round trip, and pass it on to the home widgets. */
internal suspend fun networkStatus(): Result<SignalMessaging.LiveNetwork> =
  runCatching {
    // With no held account, error throws and runCatching returns it as a failure.
    val held = account ?: error(words(R.string.notif_err_not_signed_in))
    // Timing covers only the networkStatus call; integer division truncates, so 2_500_000 ns
    // becomes 2 ms.
    val startedNanos = System.nanoTime()
    val status = held.networkStatus()
    SignalMessaging
      .LiveNetwork(
        status = status,
        latencyMillis = (System.nanoTime() - startedNanos) / 1_000_000,
        at = System.currentTimeMillis(),
      ).also { HomeWidgets.noteNetwork(it.status, it.at) }
  }
