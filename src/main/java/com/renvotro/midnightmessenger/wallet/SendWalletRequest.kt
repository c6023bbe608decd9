package com.renvotro.midnightmessenger.wallet

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signal.SignalMessaging

/** Sends a wallet request to the found person and releases the button once the send returns; a non-null result is
 * the error message shown to the user. */
internal suspend fun sendWalletRequestFromSheet(context: Context, person: Pair<String, String>, chain: String, network: String,
    busy: MutableState<Boolean>, requestAsked: MutableState<Boolean>, message: MutableState<String?>) {
    val error = SignalMessaging.sendWalletRequest(context, person.first, chain, network)
    // The button is released whether or not the send failed.
    busy.value = false
    if (error == null) {
        // A pending request is recorded only on success, and any earlier error is cleared.
        requestAsked.value = true
        message.value = null
    } else {
        message.value = error
    }
}
