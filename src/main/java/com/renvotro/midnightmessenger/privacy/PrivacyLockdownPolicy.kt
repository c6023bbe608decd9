/*
 * Validates lockdown effects by requiring one exact combination of flags.
 */
package com.renvotro.midnightmessenger.privacy

object PrivacyLockdownPolicy {
    /**
     * True only for the default flag values: for example PrivacyLockdownEffects() passes, while
     * copy(sendCarrierSms = true) or copy(lockWallet = false) fails.
     */
    fun valid(effects: PrivacyLockdownEffects): Boolean =
        effects.hideActivePersona &&
            effects.stopLiveLocation &&
            effects.endPrivateCalls &&
            effects.revokeMediaGrants &&
            effects.rotateDiscoveryQr &&
            effects.hideNotificationDetails &&
            effects.lockWallet &&
            !effects.deleteMessages &&
            !effects.sendCarrierSms
}
