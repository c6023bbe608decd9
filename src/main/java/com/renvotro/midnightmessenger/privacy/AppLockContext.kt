/*
 * Input to AppLockPolicy.evaluate; a null backgroundedAt skips the background-delay check.
 */
package com.renvotro.midnightmessenger.privacy

import java.time.Instant

data class AppLockContext(
    val backgroundedAt: Instant?,
    val now: Instant,
    val sensitiveActionRequested: Boolean,
    val privacyLockdownActive: Boolean,
)
