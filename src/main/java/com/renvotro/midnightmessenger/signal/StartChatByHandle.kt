package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Contact

// Looks the handle up; opens the chat when found, otherwise shows the last problem or a
// "no one called" note.
suspend fun startChatByHandle(
    context: Context,
    handle: String,
    onOpen: (String) -> Unit,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
) {
    val contact: Contact? = SignalMessaging.findContact(context, handle)
    // Cleared before the branch, so both the found and not-found paths end the busy state.
    busy.value = false
    when {
        // A problem reported by SignalMessaging takes priority over the generic not-found note,
        // which names the handle.
        contact != null -> onOpen(contact.accountId)
        else -> note.value = SignalMessaging.lastProblem()
            ?: context.getString(R.string.chat_start_no_one_called, handle)
    }
}
