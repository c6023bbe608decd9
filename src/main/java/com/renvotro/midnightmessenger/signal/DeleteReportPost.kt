/*
 * Deletes a reported post for everyone and shows either the returned error or a removed notice,
 * then clears busy.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

internal suspend fun deleteReportPost(
    context: Context,
    post: ChatEntry,
    groupId: String,
    author: String,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A null result means success; any non-null string is the message to show.
    val error = SignalMessaging.deleteForEveryone(context, post)
    notice.value = error ?: context.getString(R.string.comm_removed_for_everyone)
    // The post is gone; dismiss its reports.
    if (error == null) SignalMessaging.dismissReports(context, groupId, author, post.at)
    busy.value = false
}
