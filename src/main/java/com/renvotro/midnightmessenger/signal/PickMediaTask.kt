/*
 * Prepares a picked media URI on the IO dispatcher and publishes the result as pending media. A
 * MediaRejected failure shows its own message, and any other exception shows a generic failure
 * string.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickMediaTask(
    private val context: Context,
    private val uri: Uri,
    private val pendingMediaState: MutableState<PreparedMedia?>,
    private val errorState: MutableState<String?>,
    private val sendingState: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            val prepared = withContext(Dispatchers.IO) {
                SignalMediaPrep.prepare(context, uri)
            }
            pendingMediaState.value = prepared
        } catch (e: MediaRejected) {
            errorState.value = e.message
        } catch (e: Exception) {
            errorState.value = context.getString(R.string.chat_media_send_failed)
        }
        // Reached after success and after either caught failure, so the sending flag is cleared
        // when preparation fails too.
        sendingState.value = false
    }
}
