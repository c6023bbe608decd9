package com.renvotro.midnightmessenger.notifications

import java.time.Instant
import java.time.ZoneId

/**
 * Do Not Disturb.
 *
 *  - "Until the morning" is a real wall-clock time, not a 24-hour countdown, so it ends at
 *    7am whatever time of day you reach for it.
 *  - Favourite accounts punch through for messages and calls. Everything else simply waits.
 */
object DoNotDisturb {

    /** How long to stay quiet. */
    enum class Length { ONE_HOUR, UNTIL_MORNING, UNTIL_TURNED_OFF }

    /** Morning, in minutes past midnight. */
    const val MORNING_MINUTE = 7 * 60

    /**
     * "On until I turn it off" carries no fixed end, so it is the largest time the store can
     * hold. Anything stored this large is still on.
     */
    const val UNTIL_TURNED_OFF: Long = Long.MAX_VALUE

    /**
     * One hour is 3,600,000 ms. It is used both as the ONE_HOUR length and as the minimum lead
     * time before the morning end.
     */
    const val HOUR_MS = 60L * 60L * 1000L

    // --- State ---

    /** Whether Do Not Disturb is currently on. */
    fun isActive(settings: QuietHoursSettings, now: Instant): Boolean =
        settings.dndUntil > now.toEpochMilli()

    /** The clock time a [length] from [now] resolves to. */
    fun until(length: Length, now: Instant, zone: ZoneId): Long = when (length) {
        Length.ONE_HOUR -> now.toEpochMilli() + HOUR_MS
        // Long.MAX_VALUE is larger than any epoch-millis clock reading, so isActive stays true
        // until turnOff clears it.
        Length.UNTIL_TURNED_OFF -> UNTIL_TURNED_OFF
        Length.UNTIL_MORNING -> {
            // The coming 7am. If it has already gone (or is less than an hour off), then that
            // means 7am *tomorrow*, not whatever went by this morning.
            var seven = now.atZone(zone).toLocalDate().atTime(MORNING_MINUTE / 60, 0).atZone(zone)
            // The end moves to tomorrow when 7am is less than an hour away. At 05:00 the end is
            // 07:00 today. At 06:30 the 07:00 is only 30 minutes off, so the end is 07:00
            // tomorrow.
            while (seven.toInstant().toEpochMilli() < now.toEpochMilli() + HOUR_MS) {
                // plusDays on a zoned time keeps the local 07:00 across a daylight-saving change,
                // so a step is not always exactly 24 hours.
                seven = seven.plusDays(1)
            }
            seven.toInstant().toEpochMilli()
        }
    }

    /**
     * The new end replaces any earlier one, even if the earlier end was later.
     */
    fun turnOn(
        settings: QuietHoursSettings,
        length: Length,
        now: Instant,
        zone: ZoneId,
    ): QuietHoursSettings = settings.copy(dndUntil = until(length, now, zone))

    /**
     * Zero is earlier than any current clock reading, so isActive is false afterwards.
     */
    fun turnOff(settings: QuietHoursSettings): QuietHoursSettings = settings.copy(dndUntil = 0L)

    // --- Favourites ---

    fun isFavourite(settings: QuietHoursSettings, senderId: String?): Boolean =
        senderId != null && senderId in settings.favouriteAccounts

    /**
     * Replaces the favourites, cleaned down to what a real account identifier could be:
     * blank identifiers and ones longer than 256 characters are dropped, duplicates removed,
     * and at most 500 kept.
     */
    fun withFavourites(settings: QuietHoursSettings, accounts: Collection<String>): QuietHoursSettings =
        settings.copy(
            favouriteAccounts = accounts
                .filter { it.isNotBlank() && it.length <= 256 }
                .distinct()
                .take(500)
                .toSet(),
        )

    // --- The guarantee ---

    /**
     * What to do with an alert of [kind] from [senderId] while [settings] is in Do Not Disturb.
     *
     * There is deliberately no outcome that drops a message. Calls and messages either ring
     * through (only for a favourite) or are held.
     *
     * The punch-through is scoped to **people**. [QuietAlertKind.COMMUNITY_MESSAGE] is held
     * even from a favourite: a favourite posting in a community is no more urgent than anyone
     * else posting in it.
     */
    fun decide(
        settings: QuietHoursSettings,
        kind: QuietAlertKind,
        senderId: String?,
    ): QuietDecision = when (kind) {
        // A null sender is never a favourite, so an anonymous call is held.
        QuietAlertKind.CALL ->
            if (isFavourite(settings, senderId)) QuietDecision.ALERT else QuietDecision.HOLD
        QuietAlertKind.DIRECT_MESSAGE,
        QuietAlertKind.GROUP_MESSAGE,
        -> if (isFavourite(settings, senderId)) QuietDecision.ALERT else QuietDecision.HOLD
        // These kinds are held without checking the sender. The `when` has no else branch, so a
        // new QuietAlertKind will not compile until it is placed here.
        QuietAlertKind.COMMUNITY_MESSAGE,
        QuietAlertKind.CARRIER_TEXT,
        QuietAlertKind.REMINDER,
        -> QuietDecision.HOLD
    }
}
