package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.RelayException
import com.renvotro.midnightmessenger.signalpilot.SignalAccount

/** Set (or replace) the password; null on success, a readable message on
 * failure, with its own wording for status 404. */
internal suspend fun setPassword(opened: SignalAccount, password: String): String? =
	try {
		opened.setPassword(password)
		null
	} catch (e: RelayException) {
		// Only status 404 gets its own wording; any other relay status uses the general
		// description.
		if (e.status == 404) SignalMessaging.words(R.string.login_password_not_here) else SignalMessaging.describe(e)
	} catch (e: Exception) {
		// Other failures become a readable message instead of propagating.
		SignalMessaging.describe(e)
	}
