/*
 * Display data built by CredentialLifecyclePolicy.statusCard; renewalLabel is non-null only for
 * RENEW_SOON.
 */
package com.renvotro.midnightmessenger.proofs

data class CredentialStatusCard(
    val kind: CredentialKind,
    val health: CredentialHealth,
    val title: String,
    val explanation: String,
    val renewalLabel: String?
)
