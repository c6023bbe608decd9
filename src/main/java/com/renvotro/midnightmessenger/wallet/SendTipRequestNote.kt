/*
 * Asks a peer to share a midnight wallet on the activity's network, then reports the outcome
 * through the two Compose states.
 */
package com.renvotro.midnightmessenger.wallet

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signal.SignalMessaging

internal suspend fun sendTipRequestNote(
    activity: MidnightTestWalletActivity,
    peer: String,
    state: MutableState<String>,
    note: MutableState<String?>,
) {
    val failure = SignalMessaging.sendWalletRequest(
        activity.applicationContext,
        peer,
        "midnight",
        MidnightTestWalletActivity.NETWORK.id,
    )
    // A null result means the request went out, so the state becomes asked and any earlier failure
    // note is cleared.
    if (failure == null) {
        state.value = "asked"
        note.value = null
    } else {
        note.value = failure
    }
}
