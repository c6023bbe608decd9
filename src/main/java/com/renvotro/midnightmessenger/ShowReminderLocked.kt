package com.renvotro.midnightmessenger

import android.content.Context

import androidx.compose.material3.SnackbarHostState

/** Tell the user the reminder belongs to a locked chat. */
suspend fun showReminderLocked(snackbar: SnackbarHostState, strings: Context) {
    // Suspends the caller until this snackbar leaves the screen.
    snackbar.showSnackbar(strings.getString(R.string.main_reminder_locked))
}
