package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignInApi
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/** Ask the relay where the encrypted backup stands. Null when signed out
 * or when the request fails. */
internal suspend fun serverBackupInfo(): SignInApi.BackupInfo? = runCatching {
	// Signed out gives null without a request, and any thrown failure also becomes null.
	SignalMessaging.account?.serverBackupInfo()
}.getOrNull()
