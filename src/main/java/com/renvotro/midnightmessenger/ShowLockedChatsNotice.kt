/*
 * Shows a snackbar saying locked chats need a screen lock, with text taken from the given
 * context's string resources.
 */
package com.renvotro.midnightmessenger

import android.content.Context

import androidx.compose.material3.SnackbarHostState

internal suspend fun showLockedChatsNotice(snackbar: SnackbarHostState, strings: Context) {
    val message = strings.getString(R.string.main_locked_needs_screen_lock)
    snackbar.showSnackbar(message)
}
