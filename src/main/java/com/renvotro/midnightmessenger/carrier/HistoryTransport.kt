/*
 * Names the MMS and SMS history transports, each with a fixed order number.
 */
package com.renvotro.midnightmessenger.carrier

enum class HistoryTransport(val order: Int) {
    MMS(0),
    SMS(1),
}
