package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.R

/** Lifts a block; returns the notice to show. */
internal suspend fun memberUnblockNotice(context: Context, member: String): String {
    // An error reported by unblock is returned in place of the unblocked notice.
    SignalMessaging.unblock(context, member)?.let { return it }
    return context.getString(R.string.comm_unblocked_notice)
}
