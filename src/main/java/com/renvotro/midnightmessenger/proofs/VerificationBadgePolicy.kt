/*
 * Maps a credential's kind and health to public badge text, and keeps exact age, birth date and ID
 * image hidden.
 */
package com.renvotro.midnightmessenger.proofs

object VerificationBadgePolicy {
    fun publicBadge(
        kind: CredentialKind,
        health: CredentialHealth
    ): String? {
        // Any health other than ACTIVE or RENEW_SOON yields no badge, whatever the kind.
        if (health != CredentialHealth.ACTIVE && health != CredentialHealth.RENEW_SOON) return null
        return when (kind) {
            CredentialKind.PHOTO -> "Photo Verified"
            CredentialKind.GOVERNMENT_ID -> "Government ID Verified — Identity checked. Personal details protected."
            CredentialKind.VERIFIED_HUMAN -> "Verified Human"
            else -> null
        }
    }

    fun mayDisplayExactAgeByDefault(): Boolean = false

    fun mayDisplayBirthDate(): Boolean = false

    fun mayDisplayIdImage(): Boolean = false
}
