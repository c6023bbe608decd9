package com.renvotro.midnightmessenger.notifications

/** Where a reminder stands. */
enum class ReminderStatus { UPCOMING, DUE, DONE }
