/*
 * Kinds of proof, disclosure, transfer and deployment action, plus UNKNOWN.
 */
package com.renvotro.midnightmessenger.wallet

enum class SelectivePrivacyAction {
    HUMAN_PROOF,
    AGE_PROOF,
    GROUP_MEMBERSHIP_PROOF,
    PERSONA_DISCLOSURE,
    WALLET_TRANSFER,
    CONTRACT_DEPLOYMENT,
    UNKNOWN,
}
