/*
 * RcsGateway implementation whose availability is fixed at UNAVAILABLE for every instance.
 */
package com.renvotro.midnightmessenger.carrier

class RestrictedRcsGateway : RcsGateway {
    override val availability: RcsGateway.Availability = RcsGateway.Availability.UNAVAILABLE
}
