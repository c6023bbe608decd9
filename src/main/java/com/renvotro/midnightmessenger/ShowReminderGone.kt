package com.renvotro.midnightmessenger

import android.content.Context

import androidx.compose.material3.SnackbarHostState

/** Tell the user the reminder is gone. */
suspend fun showReminderGone(snackbar: SnackbarHostState, strings: Context) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar(strings.getString(R.string.main_reminder_gone))
}
