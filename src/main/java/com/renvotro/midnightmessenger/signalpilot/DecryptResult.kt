package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.protocol.IdentityKey

/**
 * Sealed, so an exhaustive when must name every case, and a new variant breaks such callers at
 * compile time. Opened and IdentityChanged compare by reference.
 */
sealed interface DecryptResult {
    /** The message was opened; carries its plaintext. */
    class Opened(val plaintext: ByteArray) : DecryptResult

    /** The sender could not be verified. */
    data object UnverifiedSender : DecryptResult

    /** The sender's identity key differs from the pinned one; carries the incoming key. */
    class IdentityChanged(
        val newIdentity: IdentityKey,
    ) : DecryptResult

    /** No session to decrypt with. */
    data object NoSession : DecryptResult

    /** The ciphertext could not be decrypted or decoded. */
    data object Invalid : DecryptResult

    /** A message that was already seen. */
    data object Duplicate : DecryptResult
}
