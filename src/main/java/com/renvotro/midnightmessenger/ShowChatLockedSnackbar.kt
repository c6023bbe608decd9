package com.renvotro.midnightmessenger

import android.content.Context
import androidx.compose.material3.SnackbarHostState

/** Shows the "chat is locked" error in the shared snackbar host. */
suspend fun showChatLockedSnackbar(snackbar: SnackbarHostState, strings: Context) {
    // Suspends until the snackbar is dismissed, so the caller resumes only afterwards.
    snackbar.showSnackbar(strings.getString(R.string.main_chat_is_locked))
}
