package com.renvotro.midnightmessenger

import android.content.Context
import androidx.compose.material3.SnackbarHostState

/** Shows the "open text failed" error in the shared snackbar host. */
suspend fun showOpenTextFailedSnackbar(snackbar: SnackbarHostState, strings: Context) {
    // The message text is read from resources each time this is called.
    snackbar.showSnackbar(strings.getString(R.string.main_open_text_failed))
}
