package com.renvotro.midnightmessenger.carrier

/**
 * Exposes a single availability level, one of three enum values, for RCS.
 */
interface RcsGateway {
    enum class Availability {
        UNAVAILABLE,
        OEM_OR_CARRIER_AUTHORIZED,
        AVAILABLE,
    }

    val availability: Availability
}
