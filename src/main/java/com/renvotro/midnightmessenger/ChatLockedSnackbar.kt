/*
 * Shows the chat-locked message in a snackbar, suspending until the snackbar is dismissed.
 */
package com.renvotro.midnightmessenger

import android.content.Context
import androidx.compose.material3.SnackbarHostState

internal suspend fun chatLockedSnackbar(
    snackbar: SnackbarHostState,
    strings: Context,
) {
    snackbar.showSnackbar(strings.getString(R.string.main_chat_is_locked))
}
