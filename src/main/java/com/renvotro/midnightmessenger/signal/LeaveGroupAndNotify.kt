/*
 * Leaves a group through SignalMessaging, stores the notice it returns or a fallback string, then
 * clears the busy flag and closes the dialog.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

/**
 * Leave the group/community, show the resulting notice and close the dialog.
 */
internal suspend fun leaveGroupAndNotify(
    context: Context,
    groupInfo: ChatGroup,
    leaveNotice: MutableState<String?>,
    leaveBusy: MutableState<Boolean>,
    dialog: MutableState<String?>,
) {
    // A null result falls back to the comm_you_left string, so the stored notice is never null.
    val notice = SignalMessaging.leaveGroup(context, groupInfo.id)
        ?: context.getString(R.string.comm_you_left)
    leaveNotice.value = notice
    leaveBusy.value = false
    dialog.value = null
}
