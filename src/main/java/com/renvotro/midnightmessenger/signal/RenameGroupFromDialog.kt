/*
 * Renames the group from the dialog's text; busy clears first, then success closes the dialog
 * while failure keeps it open with the error.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

internal suspend fun renameGroupFromDialog(
    context: Context,
    group: ChatGroup,
    onClose: () -> Unit,
    name: MutableState<String>,
    busy: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    val error = SignalMessaging.renameGroup(context, group.id, name.value)
    busy.value = false
    if (error == null) onClose() else note.value = error
}
