/*
 * Per-contact record of a trusted contact's role acceptance, notification test time, SMS fallback
 * consent and optional encrypted phrase.
 */
package com.renvotro.midnightmessenger.safety

import java.time.Instant

data class TrustedContact(
    val opaqueContactId: String,
    val acceptedRole: Boolean,
    val notificationsTestedAt: Instant?,
    val fallbackSmsAuthorized: Boolean = false,
    val encryptedCodePhrase: ByteArray? = null,
)
