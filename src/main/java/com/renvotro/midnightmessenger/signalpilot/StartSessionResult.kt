package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.protocol.IdentityKey

/**
 * The outcome of starting a session.
 */
sealed interface StartSessionResult {
    /** The session was started. */
    data object Started : StartSessionResult

    /** The contact's identity key differs from the one known before. */
    class IdentityChanged(val newIdentity: IdentityKey) : StartSessionResult

    /**
     * The session was not started because the supplied bundle was rejected.
     */
    data object InvalidBundle : StartSessionResult
}
