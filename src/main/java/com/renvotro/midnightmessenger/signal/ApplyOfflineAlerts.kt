/*
 * Sends the owner's offline-alerts setting and, on success, rebuilds the owned cells with the
 * returned notify value, keeping tag, cells and sponsorship; a failure stores an error message.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OwnerCells

internal suspend fun applyOfflineAlerts(
    on: Boolean,
    cells: OwnerCells,
    owned: MutableState<OwnerCells?>,
    context: Context,
    alertsError: MutableState<String?>,
    alertsBusy: MutableState<Boolean>,
) {
    SignalMessaging.setOwnerOfflineAlerts(on)
        .onSuccess { notify ->
            owned.value = OwnerCells(cells.ownerTag, cells.cells, cells.sponsorship, notify)
        }
        .onFailure { t ->
            alertsError.value = t.message ?: context.getString(R.string.cell_change_failed)
        }
    // Runs after either branch, so busy clears on success and failure alike.
    alertsBusy.value = false
}
