/*
 * Picks the route from the request; an empty recipient list throws IllegalArgumentException.
 */
package com.renvotro.midnightmessenger.carrier

object CarrierRoutePolicy {
    fun route(request: CarrierSendRequest): CarrierRoute {
        require(request.recipients.isNotEmpty()) { "At least one recipient is required" }
        return when {
            // Several recipients always go as group MMS, even without media.
            request.recipients.size > 1 -> CarrierRoute.GROUP_MMS
            request.hasMedia -> CarrierRoute.MMS
            else -> CarrierRoute.SMS
        }
    }
}
