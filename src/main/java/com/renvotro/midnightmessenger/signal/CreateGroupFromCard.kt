/*
 * Creates a group from the card fields; success resets and closes the card and passes on the id,
 * failure shows its message.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun createGroupFromCard(
    context: Context,
    name: MutableState<String>,
    members: MutableState<String>,
    onCreated: (String) -> Unit,
    open: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val result = SignalMessaging.createGroup(
        context,
        name.value,
        members.value.split(',', ' ', '\n'),
    )
    result.onSuccess { groupId ->
        open.value = false
        name.value = ""
        members.value = ""
        onCreated(groupId)
    }
    result.exceptionOrNull()?.let { error.value = it.message }
    busy.value = false
}
