/*
 * Results of the background MMS scheduling check: ready, or which prerequisite blocks it.
 */
package com.renvotro.midnightmessenger.carrier

enum class MmsBackgroundReadiness {
    READY,
    BLOCKED_PDU_CODEC,
    BLOCKED_CARRIER_CONFIG
}
