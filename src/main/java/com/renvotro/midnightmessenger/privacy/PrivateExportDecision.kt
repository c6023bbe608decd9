/*
 * Results of PrivateExportPolicy.evaluate: one refusal reason each, plus ALLOW.
 */
package com.renvotro.midnightmessenger.privacy

enum class PrivateExportDecision {
    ALLOW,
    NOTHING_SELECTED,
    ENCRYPTED_DESTINATION_REQUIRED,
    BIOMETRIC_REQUIRED,
    FORBIDDEN_SECRET
}
