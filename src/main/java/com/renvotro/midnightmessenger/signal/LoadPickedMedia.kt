/*
 * Prepares a picked file on the IO dispatcher and writes either the prepared media or an error
 * message into Compose state, then clears the sending flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode and validate the picked file off the main thread. */
internal suspend fun loadPickedMedia(
    context: Context,
    uri: Uri,
    pendingMedia: MutableState<PreparedMedia?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    try {
        pendingMedia.value = withContext(Dispatchers.IO) {
            SignalMediaPrep.prepare(context, uri)
        }
    } catch (e: MediaRejected) {
        // A rejection's own message is shown as-is, while any other exception gets the generic
        // send-failed string.
        error.value = e.message
    } catch (e: Exception) {
        error.value = context.getString(R.string.comm_file_send_failed)
    }
    // Runs after success and after either caught failure, so the sending state is always reset.
    sending.value = false
}
