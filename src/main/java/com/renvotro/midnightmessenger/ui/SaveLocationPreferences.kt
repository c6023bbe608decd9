/*
 * Persists a map-sharing snapshot through a suspending store write, then mirrors the outcome into
 * Compose state: the saved copy and a localized success string, or only a failure string.
 */
package com.renvotro.midnightmessenger.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.location.MapSharingPreferenceStore
import com.renvotro.midnightmessenger.location.MapSharingPreferences
import java.util.concurrent.CancellationException

/** Writes [snapshot] to [store] and reports the outcome into the screen's status/saving state. */
internal suspend fun saveLocationPreferences(
    store: MapSharingPreferenceStore,
    snapshot: MapSharingPreferences,
    context: Context,
    savedPreferences: MutableState<MapSharingPreferences>,
    status: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        store.write(snapshot)
        savedPreferences.value = snapshot
        status.value = context.getString(R.string.compose_loc_saved)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops instead of being reported
        // as a failed save.
        throw cancelled
    } catch (_: Exception) {
        status.value = context.getString(R.string.compose_loc_save_failed)
    } finally {
        // Runs after success, failure or cancellation, so the saving flag is cleared on every
        // path.
        saving.value = false
    }
}
