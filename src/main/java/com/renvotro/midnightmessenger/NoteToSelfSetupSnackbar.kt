package com.renvotro.midnightmessenger

import android.content.Context
import androidx.compose.material3.SnackbarHostState

internal suspend fun noteToSelfSetupSnackbar(
    snackbar: SnackbarHostState,
    strings: Context,
) {
    // Suspends until this snackbar is dismissed or times out.
    snackbar.showSnackbar(strings.getString(R.string.main_note_to_self_needs_setup))
}
