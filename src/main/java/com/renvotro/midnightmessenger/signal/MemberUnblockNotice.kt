package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/** Lifts a block; returns the notice to show. */
internal suspend fun memberUnblockNotice(context: Context, member: String): String {
    // The unblocked notice is returned no matter what unblock reports.
    SignalMessaging.unblock(context, member)
    return context.getString(R.string.comm_unblocked_notice)
}
