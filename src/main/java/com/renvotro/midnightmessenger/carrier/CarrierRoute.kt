/*
 * Send paths chosen by CarrierRoutePolicy from the recipient count and media flag.
 */
package com.renvotro.midnightmessenger.carrier

enum class CarrierRoute {
    SMS,
    MMS,
    GROUP_MMS,
}
