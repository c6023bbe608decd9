/*
 * Separates publicly exposed proof fields from personal fields a disclosure must never reveal.
 */
package com.renvotro.midnightmessenger.proofs

object VerifiedHumanDisclosurePolicy {
    val prohibitedFields: Set<String> = setOf("name", "phone", "email", "birthDate", "documentNumber", "address", "walletAddress", "nightBalance", "dustBalance", "personaRelationships")
    fun publicFieldNames(): Set<String> = setOf("verifiedHuman", "issuerId", "issuerCategory", "assuranceLevel", "expiresAt", "requestNonce", "zeroKnowledgeProof")
    /**
     * True only if the two sets share no name, and the current sets share none.
     */
    fun isMinimalDisclosure(): Boolean = publicFieldNames().intersect(prohibitedFields).isEmpty()
}
