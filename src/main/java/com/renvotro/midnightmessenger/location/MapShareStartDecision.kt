/*
 * Enumerates ten possible results of deciding whether a map share may start.
 */
package com.renvotro.midnightmessenger.location

enum class MapShareStartDecision {
    READY_FOR_TRANSPORT,
    NOT_CONNECTED,
    IDENTITY_NEEDED,
    HIDDEN,
    CHOOSE_PEOPLE,
    APPROVAL_NEEDED,
    BLOCKED,
    SAFETY_SETUP_NEEDED,
    PRIVATE_PROOF_NEEDED,
    INVALID_REQUEST
}
