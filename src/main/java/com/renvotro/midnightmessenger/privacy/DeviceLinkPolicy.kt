/*
 * Checks a link invitation in a fixed order and returns the decision of the first check that
 * fails, so each invitation reports exactly one reason.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Instant

object DeviceLinkPolicy {

    fun evaluate(
        invitation: DeviceLinkInvitation,
        now: Instant
    ): DeviceLinkDecision =
        when {
            invitation.invitationId.isBlank() ||
                invitation.accountCommitment.isBlank() ||
                invitation.nonceCommitment.isBlank() -> DeviceLinkDecision.INVALID_COMMITMENT

            invitation.consumedAt != null -> DeviceLinkDecision.ALREADY_USED

            // Because the test is `>=`, an invitation already counts as expired at its exact
            // expiry instant: `now` equal to `expiresAt` gives `EXPIRED`.
            now >= invitation.expiresAt -> DeviceLinkDecision.EXPIRED

            !invitation.approvedOnExistingDevice -> DeviceLinkDecision.EXISTING_DEVICE_APPROVAL_REQUIRED

            else -> DeviceLinkDecision.ALLOW
        }
}
