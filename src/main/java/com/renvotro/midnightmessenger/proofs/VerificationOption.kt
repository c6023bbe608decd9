/*
 * Value holding one offered verification route with its issuer, assurance level and retention
 * label.
 */
package com.renvotro.midnightmessenger.proofs

data class VerificationOption(
    val path: VerificationPath,
    val issuerId: IssuerId,
    val issuerCategory: IssuerCategory,
    val assuranceLevel: AssuranceLevel,
    val evidenceRetentionLabel: String
)
