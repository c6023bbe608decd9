/*
 * Compares a proposed group epoch with the previous one and returns the first failed rule in a
 * fixed order, or ALLOW.
 */
package com.renvotro.midnightmessenger.privacy

object EncryptedGroupEpochPolicy {

    fun canSend(
        previous: EncryptedGroupEpoch,
        current: EncryptedGroupEpoch,
        senderDeviceCommitment: String
    ): GroupEpochDecision {
        if (current.groupId != previous.groupId || current.epoch < 1) {
            return GroupEpochDecision.INVALID_EPOCH
        }
        if (current.keyCommitment.isBlank()) {
            return GroupEpochDecision.INVALID_KEY_COMMITMENT
        }
        if (senderDeviceCommitment !in current.memberDeviceCommitments) {
            return GroupEpochDecision.DEVICE_NOT_MEMBER
        }
        // A changed member set needs a higher epoch: previous 3, current 3 with a new member gives
        // MEMBERSHIP_CHANGED, while current 4 passes.
        if (
            current.memberDeviceCommitments != previous.memberDeviceCommitments &&
            current.epoch <= previous.epoch
        ) {
            return GroupEpochDecision.MEMBERSHIP_CHANGED
        }
        // With the same members, a lower epoch is rejected and an equal epoch passes.
        if (current.epoch < previous.epoch) {
            return GroupEpochDecision.INVALID_EPOCH
        }
        return GroupEpochDecision.ALLOW
    }
}
