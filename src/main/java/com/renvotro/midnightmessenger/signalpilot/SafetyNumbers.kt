/*
 * Computes the safety number for a pair of accounts by passing both account ids (each put through
 * AccountId.requireValid and encoded as US-ASCII) and both identity keys to libsignal's numeric
 * fingerprint generator.
 */
package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator

object SafetyNumbers {
    // Fingerprint generator iteration count and combined fingerprint version.
    private const val ITERATIONS = 5200
    private const val VERSION = 2

    fun between(
        localAccountId: String,
        localKey: IdentityKey,
        remoteAccountId: String,
        remoteKey: IdentityKey,
    ): SafetyNumber {
        // Both devices must use the same iteration count and version here, or their numbers will
        // not match.
        val fingerprint = NumericFingerprintGenerator(ITERATIONS).createFor(
            VERSION,
            AccountId.requireValid(localAccountId).toByteArray(Charsets.US_ASCII),
            localKey,
            AccountId.requireValid(remoteAccountId).toByteArray(Charsets.US_ASCII),
            remoteKey,
        )
        return SafetyNumber(fingerprint)
    }
}
