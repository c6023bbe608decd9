/*
 * Results of AccountDeletionPolicy.evaluate; each value except ALLOW names the first unmet
 * requirement.
 */
package com.renvotro.midnightmessenger.privacy

enum class AccountDeletionDecision {
    ALLOW,
    CONFIRMATION_REQUIRED,
    BIOMETRIC_REQUIRED,
    REVOCATION_NOT_READY,
    WALLET_CHOICE_REQUIRED,
}
