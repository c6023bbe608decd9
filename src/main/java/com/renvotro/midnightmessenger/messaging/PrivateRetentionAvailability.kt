/*
 * Picks a retention channel decision: carrier-prefixed ids first, then service connection,
 * otherwise AVAILABLE.
 */
package com.renvotro.midnightmessenger.messaging

object PrivateRetentionAvailability {

    fun evaluate(
        conversationId: String,
        privateServiceConnected: Boolean,
    ): RetentionChannelDecision {
        // The prefix check comes first, so a carrier conversation reports CARRIER_CANNOT_RECALL
        // even while the service is connected.
        if (conversationId.startsWith("carrier:")) {
            return RetentionChannelDecision.CARRIER_CANNOT_RECALL
        }
        if (!privateServiceConnected) {
            return RetentionChannelDecision.SERVICE_NOT_CONNECTED
        }
        return RetentionChannelDecision.AVAILABLE
    }
}
