package com.renvotro.midnightmessenger.signalpilot

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Midnight Letters — pure logic for delayed-release letters: preset and custom
 * release times, validation of a peer's release time, the local state and the
 * countdown text.
 *
 * This object is deliberately pure — injectable `now`/zone — so the timing
 * semantics, the wire parser and the countdown text are all unit-testable.
 */
object MidnightLetters {

    /** Preset release times offered at compose time. */
    enum class Preset(val id: String, val label: String) {
        MIDNIGHT("midnight", "At midnight tonight"),
        MORNING("morning", "Tomorrow morning, 8:00 AM"),
        WEEK("week", "In one week"),
        MONTH("month", "In one month"),
        YEAR("year", "In one year (a time capsule)"),
    }

    /** A computed preset and the absolute instant it releases at. */
    data class Choice(val preset: Preset, val at: Long)

    /** Minimum lead time — a letter must arrive *sealed*; "midnight" could pass
     *  while composing near 23:59 and open instantly, so we floor the lead. */
    const val MIN_AHEAD_MS: Long = 60_000L         // 1 min
    /** Maximum lead time (370 days). */
    const val MAX_AHEAD_MS: Long = 370L * 86_400_000L

    /** Cap how far ahead the user may custom-schedule (a year). */
    const val MAX_DAY_OFFSET: Int = 366

    /** Whether [at] is a valid release time as seen from [now]. */
    fun isValid(at: Long, now: Long): Boolean =
        at >= now + MIN_AHEAD_MS && at <= now + MAX_AHEAD_MS

    /** The local date (today + [dayOffset]) at hour:minute, as epoch ms. */
    private fun dayAt(local: ZonedDateTime, dayOffset: Int, hour: Int, minute: Int): Long =
        local.toLocalDate().plusDays(dayOffset.toLong())
            .atTime(hour, minute).atZone(local.zone).toInstant().toEpochMilli()

    /** The compose sheet's chip row, valid as seen from [now]. Calendar-based so
     *  "midnight" is actually 00:00 regardless of the DST-shortened day. */
    fun presets(
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<Choice> {
        // Presets closer than MIN_AHEAD_MS are dropped by the filter below, so near 23:59 the
        // midnight chip is left out.
        val local = Instant.ofEpochMilli(now).atZone(zone)
        return listOf(
            Choice(Preset.MIDNIGHT, dayAt(local, 1, 0, 0)),
            Choice(Preset.MORNING, dayAt(local, 1, 8, 0)),
            Choice(Preset.WEEK, local.plusDays(7).toInstant().toEpochMilli()),
            Choice(Preset.MONTH, local.plusMonths(1).toInstant().toEpochMilli()),
            Choice(Preset.YEAR, local.plusYears(1).toInstant().toEpochMilli()),
        ).filter { isValid(it.at, now) }
    }

    /** A custom date + time the user settled on in the picker, as epoch ms. A
     *  wall-clock time that DST skips forward is resolved to the post-gap time. */
    fun custom(
        now: Long,
        dayOffset: Int,
        hour: Int,
        minute: Int,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Long = dayAt(Instant.ofEpochMilli(now).atZone(zone), dayOffset, hour, minute)

    /** Validate the untrusted `unlockAt` from a peer's plaintext preview and
     *  return a usable release time, or null. */
    fun fromWire(raw: Any?, sentAt: Long): Long? {
        // Whole-number doubles are accepted because a JSON parser may hand them over that way. NaN
        // fails the floor check, and the 9E15 bound keeps values where a double is still an exact
        // integer.
        val ms = when (raw) {
            is Int -> raw.toLong()
            is Long -> raw
            is Double -> if (raw == Math.floor(raw) && !raw.isInfinite() && Math.abs(raw) < 9E15) raw.toLong() else null
            else -> null
        } ?: return null
        // The time must be strictly after sentAt and within MAX_AHEAD_MS of it. MIN_AHEAD_MS is
        // not applied here.
        return ms.takeIf { it > sentAt && it - sentAt <= MAX_AHEAD_MS }
    }

    enum class State { SEALED, READY, OPEN }

    /** The local "sealed · opens …" state. */
    fun state(sealUntil: Long, opened: Boolean, now: Long): State = when {
        // Once opened, a letter stays OPEN whatever the clock says.
        opened -> State.OPEN
        now >= sealUntil -> State.READY
        else -> State.SEALED
    }

    /** Human countdown to release, e.g. "Opens in 6 h 12 min" / "Opens in 3 days".
     *  The seconds always round *up* to whole minutes so the timer never reads
     *  "Opens in 0 min" while still sealed. */
    fun countdown(sealUntil: Long, now: Long): String {
        val ms = sealUntil - now
        if (ms <= 0L) return "Ready to open"
        // Rounds up to whole minutes: 1 ms gives 1 and 61 s gives 2.
        val totalMin = (ms + 59_999) / 60_000
        val hours = totalMin / 60
        val days = hours / 24
        fun plural(n: Long, word: String) = if (n == 1L) "1 $word" else "$n ${word}s"
        return when {
            // After rounding this covers anything up to a full minute.
            totalMin < 2 -> "Opens in about a minute"
            totalMin < 60 -> "Opens in $totalMin min"
            // Example: 372 min gives "Opens in 6 h 12 min", and exactly 360 min gives "Opens in 6
            // h".
            hours < 24 -> "Opens in $hours h" + if (totalMin % 60 != 0L) " ${totalMin % 60} min" else ""
            // Days and hours come from the rounded-up minutes: 77 h gives "Opens in 3 days, 5 h".
            days < 7 -> "Opens in ${plural(days, "day")}" + if (hours % 24 != 0L) ", ${hours % 24} h" else ""
            else -> "Opens in ${plural(days, "day")}"
        }
    }

    /** Delay until the watching UI should re-tick: the time left, capped at 30 s
     *  and at least 1 s; never once the release time has passed. */
    fun nextRefreshMs(sealUntil: Long, now: Long): Long {
        val ahead = sealUntil - now
        // Long.MAX_VALUE means no further tick. The 1 s floor stops a near-zero delay from
        // spinning.
        return if (ahead <= 0L) Long.MAX_VALUE else minOf(ahead, 30_000L).coerceAtLeast(1000L)
    }

    const val SNIPPET = "✉️ Sealed letter"
}
