/*
 * Checks a poll in order and returns the first failure: options, then ballots, then voter privacy.
 */
package com.renvotro.midnightmessenger.messaging

object PrivatePollPolicy {

    fun evaluate(poll: PrivatePoll): PrivatePollDecision {
        // The range is inclusive, so 2 and 10 pass while 1 and 11 fail.
        if (poll.optionCount !in 2..10) {
            return PrivatePollDecision.INVALID_OPTIONS
        }
        // An empty ballot list passes this check.
        if (poll.encryptedBallotCommitments.any { it.isBlank() }) {
            return PrivatePollDecision.INVALID_BALLOTS
        }
        if (poll.anonymous && poll.voterIdentityCommitmentsPublished) {
            return PrivatePollDecision.VOTER_PRIVACY_VIOLATION
        }
        return PrivatePollDecision.ALLOW
    }
}
