/*
 * Three ways a dust level can move: charging, draining or steady.
 */
package com.renvotro.midnightmessenger.wallet

enum class DustTrend {
    CHARGING,
    DRAINING,
    STEADY,
}
