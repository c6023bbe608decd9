/*
 * Runs the opened account's interval-gated backup on the IO dispatcher, returning any exception as
 * a failed Result instead of throwing it.
 */
package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignalMessaging.backupIfDue(
    opened: SignalAccount,
    minIntervalMs: Long,
): Result<SignalAccount.BackupResult> =
    withContext(Dispatchers.IO) {
        runCatching { opened.backupIfDue(minIntervalMs) }
    }
