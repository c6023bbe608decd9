/*
 * Lists the field names a receipt exposes beside personal fields that must not appear, and checks
 * that the two sets share no name.
 */
package com.renvotro.midnightmessenger.proofs

object PrivateProofReceiptPolicy {
    val prohibitedFields: Set<String> = setOf(
        "name",
        "phone",
        "email",
        "birthDate",
        "documentNumber",
        "address",
        "walletAddress",
        "nightBalance",
        "dustBalance",
        "exactLocation",
        "personaId",
    )

    fun publicFieldNames(): Set<String> = setOf(
        "receiptId",
        "quoteId",
        "action",
        "payer",
        "userDustCost",
        "network",
        "transactionCommitment",
        "completedAt",
    )

    /**
     * Builds the public set anew on each call and returns true when it shares no entry with
     * prohibitedFields.
     */
    fun isPrivacySafe(): Boolean = publicFieldNames().intersect(prohibitedFields).isEmpty()
}
