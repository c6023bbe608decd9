/*
 * Turns a picked image into avatar bytes and sets it as the group photo, leaving the outcome in
 * note and clearing busy on both return paths.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatGroup

internal suspend fun pickGroupPhoto(
    context: Context,
    group: ChatGroup,
    uri: Uri,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val bytes = loadAvatarJpeg(context, uri)
    // An unreadable image stops here, before any group change is sent.
    if (bytes == null) {
        note.value = context.getString(R.string.prof_photo_unreadable)
        busy.value = false
        return
    }
    val error = SignalMessaging.setGroupPhoto(context, group.id, bytes)
    note.value = error ?: context.getString(R.string.soc_group_photo_done)
    busy.value = false
}
