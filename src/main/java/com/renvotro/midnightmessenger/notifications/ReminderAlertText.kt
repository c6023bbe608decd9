package com.renvotro.midnightmessenger.notifications

import com.renvotro.midnightmessenger.R

/**
 * Wording of the reminder notification.
 *
 * It says only "Reminder" and whether a chat or a message was saved; which chat and what it is
 * are never shown.
 */
object ReminderAlertText {
    val TITLE_RES: Int get() = R.string.notif_reminder_title

    /**
     * A reminder counts as a message reminder when it has a message ref; body uses the same test
     * so both forms agree.
     */
    fun bodyRes(reminder: Reminder): Int = if (reminder.message != null) R.string.notif_reminder_message else R.string.notif_reminder_chat

    const val TITLE = "Reminder"

    fun body(reminder: Reminder): String = if (reminder.message != null) MESSAGE else CHAT

    const val MESSAGE = "Reminder: a message you saved"
    const val CHAT = "Reminder: a chat you saved"
}
