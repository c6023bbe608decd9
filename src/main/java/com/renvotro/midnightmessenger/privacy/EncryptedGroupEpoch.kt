/*
 * A group's epoch snapshot, compared pairwise by EncryptedGroupEpochPolicy.canSend.
 */
package com.renvotro.midnightmessenger.privacy

data class EncryptedGroupEpoch(
    val groupId: String,
    val epoch: Long,
    val memberDeviceCommitments: Set<String>,
    val keyCommitment: String
)
