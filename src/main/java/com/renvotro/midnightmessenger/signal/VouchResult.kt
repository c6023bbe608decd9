/*
 * Submits a vouch for a peer, then shows a toast and closes the profile on success, or stores the
 * failure message in Compose state.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R

/** Vouch for [peerAccountId], announce success, and close the profile. */
internal suspend fun showVouchResult(
    context: Context,
    peerAccountId: String,
    name: String,
    onClose: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    SignalMessaging
        .vouch(context = context, peerAccountId = peerAccountId)
        .onSuccess {
            Toast.makeText(
                context,
                context.getString(R.string.prof_vouched, name),
                Toast.LENGTH_LONG,
            ).show()
            onClose()
        }.onFailure { error.value = it.message }
    // Cleared after either outcome, and after onClose on success.
    busy.value = false
}
