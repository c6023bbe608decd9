package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatGroup
import com.renvotro.midnightmessenger.signalpilot.GroupInviteRecord

/** Turns the whole group link off; the record is cleared only when that worked. */
private suspend fun turnOffInviteLink(
    context: Context,
    group: ChatGroup,
    note: MutableState<String?>,
    record: MutableState<GroupInviteRecord?>,
    busy: MutableState<Boolean>,
) {
    val failure = SignalMessaging.turnOffGroupInviteLink(context, group.id)
    note.value = failure
    // The record is cleared only when turning the link off returned null, so a failed attempt
    // keeps it.
    if (note.value == null) record.value = null
    busy.value = false
}
