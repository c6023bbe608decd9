package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayClient

/** Switch cells on or off and return the relay's network status. */
internal suspend fun setCellsOn(on: Boolean): Result<RelayClient.NetworkStatus> =
	runCatching {
		// Signed out comes back as a failed Result carrying the localized not-signed-in message,
		// not as a thrown exception.
		val account = SignalMessaging.account
			?: throw IllegalStateException(SignalMessaging.words(R.string.notif_err_not_signed_in))
		account.setCellsOn(on)
	}
