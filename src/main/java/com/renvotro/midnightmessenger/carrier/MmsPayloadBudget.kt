/*
 * A carrier size limit split into reserved bytes and media bytes.
 */
package com.renvotro.midnightmessenger.carrier

data class MmsPayloadBudget(
    val carrierMaximumBytes: Int,
    val usableMediaBytes: Int,
    val reservedBytes: Int,
    val source: String
)
