/*
 * Clears the group photo by sending null in place of image bytes, then shows the error or a
 * removed notice and clears busy.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

internal suspend fun removeGroupPhotoFromDialog(
    context: Context,
    group: ChatGroup,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val error = SignalMessaging.setGroupPhoto(context, group.id, null)
    note.value = error ?: context.getString(R.string.soc_group_photo_removed)
    busy.value = false
}
