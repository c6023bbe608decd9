/*
 * With these defaults, decide asks for biometrics because automatic approval is off.
 */
package com.renvotro.midnightmessenger.wallet

data class DustAuthorizationPolicy(
    val automaticApprovalEnabled: Boolean = false,
    val perActionLimit: DustMicros = DustMicros(0),
    val dailyLimit: DustMicros = DustMicros(0),
)
