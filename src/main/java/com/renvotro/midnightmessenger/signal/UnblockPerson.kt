package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.Contact

// Unblocks a person from the blocked list and then clears the busy marker.
private suspend fun unblockPerson(
    context: Context,
    person: Contact,
    busy: MutableState<String?>,
) {
    SignalMessaging.unblock(context, person.accountId)
    // Cleared whether or not the unblock took effect; no failure is reported here.
    busy.value = null
}
