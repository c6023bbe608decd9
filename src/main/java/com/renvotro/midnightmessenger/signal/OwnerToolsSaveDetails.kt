/*
 * Sends the edited name and description for the group and reports the outcome through callbacks
 * and shared state.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

/** Saves the edited name and description; a null result from the update means success. */
internal suspend fun ownerToolsSaveDetails(
    onNotice: (String) -> Unit, context: Context, group: ChatGroup, onBusy: (Boolean) -> Unit,
    newName: MutableState<String>, newDescription: MutableState<String>,
    editingDetails: MutableState<Boolean>
) {
    val err = SignalMessaging.updateCommunity(
        context, group.id,
        newName.value,
        newDescription.value
    )
    onNotice(err ?: context.getString(R.string.comm_updated_for_everyone))
    // Runs on both outcomes, so busy clears and editing closes even when an error string is shown.
    onBusy(false); editingDetails.value = false
}
