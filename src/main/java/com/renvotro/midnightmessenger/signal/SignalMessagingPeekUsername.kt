package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignalAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ask the relay about a username before committing to it. */
internal suspend fun peekUsername(username: String): SignalAccount.UsernamePeek = withContext(Dispatchers.IO) {
    (SignalMessaging.account ?: error("not ready")).peekUsername(username)
}
