package com.renvotro.midnightmessenger.signal

import androidx.annotation.StringRes
import com.renvotro.midnightmessenger.R
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Wall-clock math for Send Later, taking "now" and the zone as explicit inputs.
 */
object SendLaterTimes {
  /** The fixed set of compose shortcuts; each resolves from "now". */
  enum class Preset(
    val id: String,
    @StringRes val labelRes: Int,
  ) {
    TEN_MINUTES("10min", R.string.compose_later_10min),
    ONE_HOUR("1h", R.string.compose_later_1h),
    TONIGHT("tonight", R.string.compose_later_tonight),
    TOMORROW_MORNING("tomorrow", R.string.compose_later_tomorrow_morning),
  }

  data class Choice(
    val preset: Preset,
    val at: Long,
  )

  /** Latest local time at which the Tonight preset is still offered. */
  private val TONIGHT_UNTIL: LocalTime = LocalTime.of(20, 50)

  /** Thirty days. */
  const val MAX_AHEAD_MS: Long = 30L * 24L * 60L * 60L * 1000L

  /** Largest day offset for custom times. */
  const val MAX_DAY_OFFSET: Int = 30

  /** Minimum lead time for a scheduled send. */
  const val MIN_AHEAD_MS: Long = 60 * 1000L

  fun presets(
    now: Long,
    zone: ZoneId = ZoneId.systemDefault(),
  ): List<Choice> {
    val ref = Instant.ofEpochMilli(now).atZone(zone)
    return buildList {
      // Fixed millisecond offsets, so a DST change does not affect them, unlike the wall-clock
      // presets below.
      add(Choice(Preset.TEN_MINUTES, now + 10 * 60 * 1000L))
      add(Choice(Preset.ONE_HOUR, now + 60 * 60 * 1000L))
      // Offered only before 20:50, so the 21:00 result is always at least ten minutes ahead. At
      // 20:50 or later the preset is left out.
      if (ref.toLocalTime().isBefore(TONIGHT_UNTIL)) {
        add(Choice(Preset.TONIGHT, at(ref, dayOffset = 0, hour = 21, minute = 0)))
      }
      add(Choice(Preset.TOMORROW_MORNING, at(ref, dayOffset = 1, hour = 8, minute = 0)))
    }
  }

  /** [dayOffset] 0 = today, 1 = tomorrow, … — resolved against the same calendar as [presets]. */
  fun custom(
    now: Long,
    dayOffset: Int,
    hour: Int,
    minute: Int,
    zone: ZoneId = ZoneId.systemDefault(),
  ): Long =
    at(
      ref = Instant.ofEpochMilli(now).atZone(zone),
      dayOffset = dayOffset,
      hour = hour,
      minute = minute,
    )

  /**
   * Takes the local date of ref, so dayOffset 0 with an earlier hour gives a past instant. Hour
   * must be 0–23 and minute 0–59, or atTime throws DateTimeException.
   */
  private fun at(
    ref: ZonedDateTime,
    dayOffset: Int,
    hour: Int,
    minute: Int,
  ): Long =
    ref
      .toLocalDate()
      .plusDays(dayOffset.toLong())
      .atTime(hour, minute)
      .atZone(ref.zone) // a DST gap shifts later by its length; an overlap takes the earlier offset
      .toInstant()
      .toEpochMilli()

  /** Whether [at] lies within the allowed scheduling window from [now]. */
  fun isValid(
    at: Long,
    now: Long,
  ): Boolean = at >= now + MIN_AHEAD_MS && at <= now + MAX_AHEAD_MS
}
