package com.renvotro.midnightmessenger.signal

import android.content.Context

/// Sends one scheduled message now through the store.
suspend fun sendDueScheduledMessage(context: Context, message: ScheduledMessage) {
    // Only the id is passed, so the store finds the message itself.
    ChatExtrasStore.sendDue(context, message.id)
}
