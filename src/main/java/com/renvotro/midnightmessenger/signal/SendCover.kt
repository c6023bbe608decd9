package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/** Send one cover message now; FAILED when there is no account or no result. */
internal suspend fun sendCover(): SignalAccount.CoverResult =
	SignalMessaging.account?.sendCover() ?: SignalAccount.CoverResult.FAILED
