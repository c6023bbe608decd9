/*
 * Keeps the owned cell list fresh by fetching it in an endless loop that only ends when the
 * calling coroutine is cancelled.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.OwnerCells
import kotlinx.coroutines.delay

// Reloads the owner's cells every 30 seconds for as long as the caller's scope lives.
internal suspend fun pollOwnerCells(
    context: Context,
    owned: MutableState<OwnerCells?>,
    ownedError: MutableState<String?>,
) {
    while (true) {
        SignalMessaging.ownerCells(context)
            .onSuccess {
                owned.value = it
                // A successful load clears any earlier error, while a failure leaves the last
                // loaded list in place.
                ownedError.value = null
            }
            .onFailure { t ->
                ownedError.value = t.message ?: context.getString(R.string.cell_load_failed)
            }
        delay(30_000)
    }
}
