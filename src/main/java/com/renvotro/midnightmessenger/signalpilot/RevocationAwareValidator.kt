package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.metadata.certificate.CertificateValidator
import org.signal.libsignal.metadata.certificate.InvalidCertificateException
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.protocol.ecc.ECPublicKey

/**
 * A sealed-sender [CertificateValidator] that also rejects a sender certificate whose server
 * certificate has been revoked, as reported by [SealedSenderRevocations].
 */
open class RevocationAwareValidator(
    private val roots: List<ECPublicKey>,
    private val held: Map<String, SealedSenderRevocations.Held>,
) : CertificateValidator(roots) {

    override fun validate(certificate: SenderCertificate, validationTime: Long) {
        // Trust and expiry are checked first, so the revocation lookup runs only on certificates
        // that already chain to roots, using those same roots.
        super.validate(certificate, validationTime)   // throws InvalidCertificateException if untrusted
        if (SealedSenderRevocations.revoked(certificate, roots, held)) {
            throw InvalidCertificateException("revoked server certificate")
        }
    }
}
