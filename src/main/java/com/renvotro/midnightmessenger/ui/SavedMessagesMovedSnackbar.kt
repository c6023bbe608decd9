/*
 * Shows the moved-messages snackbar and suspends until it closes; the Context only supplies the
 * string.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.renvotro.midnightmessenger.R

internal suspend fun SnackbarHostState.showMovedSnackbar(res: Context) {
    showSnackbar(
        res.getString(R.string.chat_saved_moved)
    )
}
