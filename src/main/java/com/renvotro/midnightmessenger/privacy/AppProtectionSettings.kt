/*
 * App lock choices; defaults are lock off, a FIVE_MINUTES delay and screens unprotected.
 */
package com.renvotro.midnightmessenger.privacy

data class AppProtectionSettings(
    val enabled: Boolean = false,
    val delay: AutoLockDelay = AutoLockDelay.FIVE_MINUTES,
    val protectScreens: Boolean = false
)
