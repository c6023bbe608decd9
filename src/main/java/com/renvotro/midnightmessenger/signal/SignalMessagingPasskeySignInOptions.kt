package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignInApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Passkey sign-in options for a username, or without one when none is given. */
internal suspend fun passkeySignInOptions(username: String?): Result<SignInApi.PasskeyChallenge> =
    withContext(Dispatchers.IO) {
        // Only a given username is canonicalised; null passes through unchanged to request options
        // without one.
        runCatching { SignalMessaging.anonymous().authPasskeyOptions(username?.let(UsernameRules::canonical)) }
    }
