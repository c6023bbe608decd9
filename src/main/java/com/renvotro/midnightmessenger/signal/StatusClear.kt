/*
 * Clear-after choices pairing a label resource with milliseconds: one day, seven days, or null for
 * never.
 */
package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

enum class StatusClear(val label: Int, val millis: Long?) {
  DAY(R.string.onb_clear_day, 86_400_000L),
  WEEK(R.string.onb_clear_week, 604_800_000L),
  NEVER(R.string.onb_clear_never, null),
}
