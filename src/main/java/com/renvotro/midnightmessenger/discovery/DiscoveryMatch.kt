/*
 * Pairs an opaque account id and a display name with the DiscoveryMethod it carries.
 */
package com.renvotro.midnightmessenger.discovery

data class DiscoveryMatch(
    val opaqueAccountId: String,
    val displayName: String,
    val method: DiscoveryMethod,
)
