/*
 * Outcomes of PrivatePollPolicy.evaluate; only ALLOW accepts the poll.
 */
package com.renvotro.midnightmessenger.messaging

enum class PrivatePollDecision {
    ALLOW,
    INVALID_OPTIONS,
    INVALID_BALLOTS,
    VOTER_PRIVACY_VIOLATION,
}
