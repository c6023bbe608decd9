/*
 * Decides whether a requester may set a message's retention. Administrators are allowed outright.
 * A member is allowed only if they own the message, the policy permits member overrides, and the
 * request does not exceed the administrator maximum.
 */
package com.renvotro.midnightmessenger.messaging

object GroupRetentionEngine {
    fun decide(
        policy: GroupRetentionPolicy,
        requested: RetentionDuration,
        requesterIsAdministrator: Boolean,
        requesterOwnsMessage: Boolean,
    ): RetentionDecision {
        // Administrators skip every later check, including the group maximum.
        if (requesterIsAdministrator) return RetentionDecision.Allowed(requested)
        if (!requesterOwnsMessage) {
            return RetentionDecision.Rejected("Members can change only their own messages")
        }
        if (!policy.membersMayShortenOwnMessages) {
            return RetentionDecision.Rejected("Group policy does not allow member overrides")
        }
        // For example, a Timed 30-day request against a Timed 7-day maximum is rejected.
        if (isLonger(requested, policy.administratorMaximum)) {
            return RetentionDecision.Rejected("A member cannot extend retention beyond the group maximum")
        }
        return RetentionDecision.Allowed(requested)
    }

    private fun isLonger(
        requested: RetentionDuration,
        maximum: RetentionDuration,
    ): Boolean =
        when {
            // Branch order matters: a KeepForever maximum caps nothing, while a KeepForever
            // request exceeds any finite maximum. ViewOnce ranks shortest, so it never exceeds a
            // maximum.
            maximum is RetentionDuration.KeepForever -> false
            requested is RetentionDuration.KeepForever -> true
            requested is RetentionDuration.ViewOnce -> false
            maximum is RetentionDuration.ViewOnce -> requested !is RetentionDuration.ViewOnce
            // Two timed values compare by duration; any other pairing counts as not longer.
            requested is RetentionDuration.Timed && maximum is RetentionDuration.Timed ->
                requested.duration > maximum.duration
            else -> false
        }
}
