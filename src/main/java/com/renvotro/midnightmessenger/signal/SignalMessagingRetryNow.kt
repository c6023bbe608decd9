/*
 * Runs account.retryNow, capturing anything it throws as a failed Result.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

internal fun retryNow(account: SignalAccount): Result<Int> =
    runCatching { account.retryNow() }
