package com.renvotro.midnightmessenger.signal

/**
 * Asks the service to start email sign-in for [username] at [email]. A null
 * result means the request went through; otherwise the failure is mapped to
 * the sign-in step the UI should show.
 */
internal suspend fun startEmailSignIn(username: String, email: String): SignalMessaging.SignInStep? =
    try {
        SignalMessaging.anonymous().authEmailStart(UsernameRules.canonical(username), email.trim())
        null
    } catch (e: Exception) {
        // Any exception, not only relay errors, becomes a step for the UI and is never rethrown.
        SignalMessaging.signInFailure(e)
    }
