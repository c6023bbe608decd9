/*
 * Group entry demands; by default every flag is false and age and region are null.
 */
package com.renvotro.midnightmessenger.messaging

data class GroupEntryRequirements(
    val verifiedHuman: Boolean = false,
    val governmentId: Boolean = false,
    val minimumAge: Int? = null,
    val regionCommitment: String? = null,
    val membershipProof: Boolean = false,
)
