/*
 * Shows the favourites-changed message in a snackbar; the call suspends until it is dismissed.
 */
package com.renvotro.midnightmessenger

import android.content.Context
import androidx.compose.material3.SnackbarHostState

internal suspend fun favouritesChangedSnackbar(
    snackbar: SnackbarHostState,
    strings: Context,
) {
    snackbar.showSnackbar(strings.getString(R.string.main_favourites_changed))
}
