/*
 * Lists the actions a privacy lockdown takes: by default seven protective steps are on, while
 * message deletion and carrier SMS stay off.
 */
package com.renvotro.midnightmessenger.privacy

data class PrivacyLockdownEffects(
    val hideActivePersona: Boolean = true,
    val stopLiveLocation: Boolean = true,
    val endPrivateCalls: Boolean = true,
    val revokeMediaGrants: Boolean = true,
    val rotateDiscoveryQr: Boolean = true,
    val hideNotificationDetails: Boolean = true,
    val lockWallet: Boolean = true,
    val deleteMessages: Boolean = false,
    val sendCarrierSms: Boolean = false
)
