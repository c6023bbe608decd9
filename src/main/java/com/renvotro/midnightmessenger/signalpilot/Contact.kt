/*
 * Holds one account's profile in read-only properties; the last four parameters default to null or
 * false when omitted.
 */
package com.renvotro.midnightmessenger.signalpilot

class Contact(
    val accountId: String,
    val username: String?,
    val displayName: String?,
    val bio: String?,
    val isBusiness: Boolean,
    val avatarJpeg: ByteArray?,
    val pronouns: String? = null,
    val details: ProfileDetails? = null,
    val aiHost: Boolean = false,
    val claimedUsername: String? = null,
)
