package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.protocol.fingerprint.Fingerprint
import org.signal.libsignal.protocol.fingerprint.FingerprintParsingException
import org.signal.libsignal.protocol.fingerprint.FingerprintVersionMismatchException

/**
 * Thin wrapper over libsignal's [Fingerprint]: its displayable code and its scannable byte form.
 */
class SafetyNumber(private val fingerprint: Fingerprint) {

    /** The displayable code, for on-screen reading. */
    val displayText: String
        get() = fingerprint.displayableFingerprint.displayText

    /** Serialized scannable fingerprint, for QR-code scanning between two devices. */
    val scannable: ByteArray
        get() = fingerprint.scannableFingerprint.serialized

    /**
     * A scan in another fingerprint version, or one that cannot be parsed, is reported as
     * UNREADABLE rather than MISMATCH. That keeps a bad scan distinct from a safety number that
     * really differs.
     */
    fun compareScanned(scanned: ByteArray): SafetyNumberMatch = try {
        if (fingerprint.scannableFingerprint.compareTo(scanned)) SafetyNumberMatch.MATCH
        else SafetyNumberMatch.MISMATCH
    } catch (_: FingerprintVersionMismatchException) {
        SafetyNumberMatch.UNREADABLE
    } catch (_: FingerprintParsingException) {
        SafetyNumberMatch.UNREADABLE
    }
}
