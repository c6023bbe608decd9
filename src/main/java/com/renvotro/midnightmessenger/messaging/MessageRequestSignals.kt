/*
 * Carries facts about a sender and request, read by MessageRequestPolicy.route to choose a
 * destination.
 */
package com.renvotro.midnightmessenger.messaging

data class MessageRequestSignals(
    val blocked: Boolean,
    val knownContact: Boolean,
    val validPrivateInvite: Boolean,
    val activeMutualMatch: Boolean,
    val verifiedHumanProofCurrent: Boolean,
    val requestsSentToday: Int,
    val abuseSignals: Int,
)
