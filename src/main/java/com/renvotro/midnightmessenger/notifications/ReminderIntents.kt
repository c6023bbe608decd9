package com.renvotro.midnightmessenger.notifications

/**
 * Intent actions and extras for reminder notifications. A reminder is addressed by its ID in
 * [EXTRA_ID].
 */
object ReminderIntents {
    /** The reminder is due. */
    const val ACTION_FIRE = "com.renvotro.midnightmessenger.REMINDER_DUE"

    /** The user opened the reminder. Kept apart from [ACTION_FIRE] so the two cannot be confused. */
    const val ACTION_OPEN = "com.renvotro.midnightmessenger.OPEN_REMINDER"

    /** The user snoozed the reminder. */
    const val ACTION_SNOOZE = "com.renvotro.midnightmessenger.REMINDER_SNOOZE"

    /**
     * The user marked the reminder done.
     */
    const val ACTION_DONE = "com.renvotro.midnightmessenger.REMINDER_DONE"

    /**
     * This key holds the reminder ID for every action above.
     */
    const val EXTRA_ID = "reminderId"
}
