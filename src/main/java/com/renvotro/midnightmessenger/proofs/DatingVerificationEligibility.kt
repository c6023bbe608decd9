/*
 * Holds the photo, adult-age and government ID records, any of which may be absent.
 */
package com.renvotro.midnightmessenger.proofs

data class DatingVerificationEligibility(
    val photo: PrivateCredentialRecord?,
    val adultAge: PrivateCredentialRecord?,
    val governmentId: PrivateCredentialRecord?
)
