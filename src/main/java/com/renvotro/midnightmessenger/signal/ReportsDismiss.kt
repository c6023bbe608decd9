/*
 * Dismisses the reports on one author's post, using the post's `at` value to identify it, then
 * shows the dismissed notice.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.ChatEntry

internal suspend fun reportsDismiss(
    context: Context,
    groupId: String,
    author: String,
    post: ChatEntry,
    notice: MutableState<String>,
) {
    SignalMessaging.dismissReports(context, groupId, author, post.at)
    // The notice is set only after the dismiss call returns.
    setReportsNotice(notice, context.getString(R.string.comm_dismissed))
}
