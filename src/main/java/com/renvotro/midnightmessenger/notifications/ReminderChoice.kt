package com.renvotro.midnightmessenger.notifications

/**
 * Preset moments a reminder can be set for.
 */
enum class ReminderChoice { IN_ONE_HOUR, THIS_EVENING, TOMORROW_MORNING, NEXT_WEEK }
