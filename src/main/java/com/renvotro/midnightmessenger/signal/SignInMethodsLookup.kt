package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignInApi

/**
 * Lookup of the account's sign-in methods. Best-effort: returns null when
 * there is no open account or the lookup fails.
 */
internal suspend fun signInMethodsLookup(): SignInApi.SignInMethods? {
    // No open account skips the call; any thrown error, even cancellation, becomes null.
    return SignalMessaging.account?.let { open ->
        runCatching { open.signInMethods() }.getOrNull()
    }
}
