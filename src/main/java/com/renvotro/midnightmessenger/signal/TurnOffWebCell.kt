/*
 * Deletes the owner view token; webError then holds a done message on success or the exception
 * message, possibly null, on failure.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

internal suspend fun turnOffWebCell(
    context: Context,
    webError: MutableState<String?>,
) {
    SignalMessaging.deleteOwnerViewToken()
        .onSuccess {
            webError.value = context.getString(R.string.cell_pi_web_off_done)
        }
        .onFailure { t ->
            webError.value = t.message
        }
}
