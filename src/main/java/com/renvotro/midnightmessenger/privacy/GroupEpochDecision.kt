/*
 * Results of EncryptedGroupEpochPolicy.canSend: ALLOW or the first failed check.
 */
package com.renvotro.midnightmessenger.privacy

enum class GroupEpochDecision {
    ALLOW,
    INVALID_EPOCH,
    MEMBERSHIP_CHANGED,
    DEVICE_NOT_MEMBER,
    INVALID_KEY_COMMITMENT
}
