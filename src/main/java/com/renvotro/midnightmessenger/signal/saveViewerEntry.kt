/*
 * Runs the save on the IO dispatcher and turns its boolean result into a localized status message
 * for the viewer.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves a media entry off the main thread; the bottom-bar status reports success or failure.
private suspend fun saveViewerEntry(
    context: Context,
    entry: ChatEntry,
    status: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) { saveToGallery(context, entry) }
    // The status is set after withContext returns, back on the caller's context.
    status.value = context.getString(if (ok) R.string.media_saved else R.string.media_save_failed)
}
