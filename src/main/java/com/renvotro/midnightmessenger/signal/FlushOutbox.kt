package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/**
 * Drains the account's outbox; any failure comes back in the [Result] instead of being thrown.
 */
internal suspend fun flushOutbox(account: SignalAccount): Result<Int> =
    runCatching { account.flushOutbox() }
