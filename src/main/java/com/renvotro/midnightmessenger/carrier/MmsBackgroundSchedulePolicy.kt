/*
 * Maps two prerequisite flags to a readiness result.
 */
package com.renvotro.midnightmessenger.carrier

object MmsBackgroundSchedulePolicy {
    fun evaluate(
        reviewedPduCodecConnected: Boolean,
        carrierConfigurationAvailable: Boolean
    ): MmsBackgroundReadiness = when {
        // The codec flag is checked first, so when both flags are false the result is
        // BLOCKED_PDU_CODEC.
        !reviewedPduCodecConnected -> MmsBackgroundReadiness.BLOCKED_PDU_CODEC
        !carrierConfigurationAvailable -> MmsBackgroundReadiness.BLOCKED_CARRIER_CONFIG
        else -> MmsBackgroundReadiness.READY
    }
}
