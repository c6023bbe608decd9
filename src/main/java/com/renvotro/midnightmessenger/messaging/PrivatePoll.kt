/*
 * Poll data judged by PrivatePollPolicy: option count, anonymity, ballot commitments and whether
 * voter commitments are published.
 */
package com.renvotro.midnightmessenger.messaging

data class PrivatePoll(
    val pollId: String,
    val optionCount: Int,
    val anonymous: Boolean,
    val encryptedBallotCommitments: List<String>,
    val voterIdentityCommitmentsPublished: Boolean,
)
