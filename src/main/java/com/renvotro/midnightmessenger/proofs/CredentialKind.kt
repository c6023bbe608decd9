/*
 * The credential types, each given a display title by CredentialLifecyclePolicy.statusCard.
 */
package com.renvotro.midnightmessenger.proofs

enum class CredentialKind {
    PHOTO,
    GOVERNMENT_ID,
    AGE_18_PLUS,
    AGE_21_PLUS,
    VERIFIED_HUMAN
}
