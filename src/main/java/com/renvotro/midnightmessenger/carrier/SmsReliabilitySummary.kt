/*
 * Plain holder of aggregate SMS delivery counts plus the latest role-ready state, null when
 * unknown.
 */
package com.renvotro.midnightmessenger.carrier

data class SmsReliabilitySummary(
    val incoming: Long,
    val handedOff: Long,
    val sendFailures: Long,
    val delivered: Long,
    val deliveryUnconfirmed: Long,
    val alerts: Long,
    val latestRoleReady: Boolean?,
)
