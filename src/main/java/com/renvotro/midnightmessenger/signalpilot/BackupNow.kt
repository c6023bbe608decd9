/*
 * Forces a backup of the opened account on the IO dispatcher and then publishes; an exception
 * skips the publish and propagates.
 */
package com.renvotro.midnightmessenger.signalpilot

import com.renvotro.midnightmessenger.signal.SignalMessaging

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SignalMessaging.backupNow(opened: SignalAccount): SignalAccount.BackupResult =
    withContext(Dispatchers.IO) {
        opened.backupNow(true).also { publish() }
    }
