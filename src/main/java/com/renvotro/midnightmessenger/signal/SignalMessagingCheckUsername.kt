package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.signalpilot.SignInApi

/**
 * Probe whether [name] is free to claim, using an anonymous client.
 * Any failure yields [SignInApi.Availability.Unknown].
 */
internal fun checkUsername(name: String): SignInApi.Availability = runCatching {
    // Network and server failures also collapse into Unknown, not just "taken".
    SignalMessaging.anonymous().usernameAvailability(name)
}.getOrDefault(SignInApi.Availability.Unknown)
