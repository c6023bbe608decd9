package com.renvotro.midnightmessenger.signalpilot

import org.signal.libsignal.protocol.IdentityKey

/**
 * One directory entry: who to seal to and under which identity key, plus
 * how they're verified and, for brand accounts, which official it is.
 */
class DirectoryEntry(
    val accountId: String,
    val identityKey: IdentityKey,
    /** Verification badge, if any. */
    val badge: String? = null,
    /** Certifications in effect when this entry was derived. */
    val certifications: List<String> = emptyList(),
    /** Fetched verification tier (VerificationTiers), if any. */
    val tier: VerificationTiers.Statement? = null,
    /** The account's current username, when known. */
    val displayUsername: String? = null,
    /** The account's official-account statement, if any. */
    val official: OfficialAccounts.Statement? = null,
)
