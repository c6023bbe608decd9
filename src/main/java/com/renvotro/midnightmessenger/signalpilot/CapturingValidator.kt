package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * Retains the [SenderCertificate] of the last envelope that passed validation so the
 * caller can read it. Validation itself is done by the superclass first.
 */
internal class CapturingValidator(
    roots: List<ECPublicKey>,
    revoked: Map<String, SealedSenderRevocations.Held>,
) : RevocationAwareValidator(roots, revoked) {
    @Volatile
    var certificate: SenderCertificate? = null

    override fun validate(certificate: SenderCertificate, validationTime: Long) {
        super.validate(certificate, validationTime)
        this.certificate = certificate
    }
}
