/*
 * The states that CredentialLifecyclePolicy.health assigns to a credential record, from absent to
 * revoked.
 */
package com.renvotro.midnightmessenger.proofs

enum class CredentialHealth {
    NOT_VERIFIED,
    ACTIVE,
    RENEW_SOON,
    EXPIRED,
    REVOKED
}
