/*
 * Pairs the settings with the held digest. The digest is ready only when it holds something and
 * neither the quiet schedule nor Do Not Disturb is active at that instant.
 */
package com.renvotro.midnightmessenger.notifications

import java.time.Instant
import java.time.ZoneId

data class QuietHoursState(
    val settings: QuietHoursSettings = QuietHoursSettings(),
    val digest: QuietDigest = QuietDigest(),
) {
    /** True when a digest is waiting and every source of quiet has ended. */
    fun digestReady(now: Instant, zone: ZoneId): Boolean =
        !digest.isEmpty &&
            !QuietHoursSchedule.isActive(settings, now, zone) &&
            !DoNotDisturb.isActive(settings, now)
}
