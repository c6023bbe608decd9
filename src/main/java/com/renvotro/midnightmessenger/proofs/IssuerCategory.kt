/*
 * evaluate pairs each assurance level with exactly one of these issuer categories.
 */
package com.renvotro.midnightmessenger.proofs

enum class IssuerCategory {
    CERTIFIED_PROVIDER,
    APPROVED_ORGANIZATION,
    COMMUNITY_NETWORK,
}
