/*
 * Mutes a reported member, then shows either the text the call returns or the default muted
 * notice, and clears the busy flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R

internal suspend fun reportsMuteNotice(
    context: Context,
    groupId: String,
    author: String,
    notice: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val reason = SignalMessaging.muteMember(context, groupId, author, true)
    // A null result falls back to the stock muted string.
    setReportsNotice(notice, reason ?: context.getString(R.string.comm_muted_notice))
    setReportsBusy(busy, false)
}
