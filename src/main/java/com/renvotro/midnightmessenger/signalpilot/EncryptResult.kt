/*
 * An encryption attempt ends as a sealed envelope, a missing session, or a changed identity
 * carrying its new key.
 */
package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.protocol.IdentityKey

sealed interface EncryptResult {
    class Sealed(val envelope: SignalEnvelope) : EncryptResult
    data object NoSession : EncryptResult
    class IdentityChanged(val newIdentity: IdentityKey) : EncryptResult
}
