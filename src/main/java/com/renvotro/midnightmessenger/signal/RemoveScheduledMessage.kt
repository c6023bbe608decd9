/*
 * Maps the store's remove result to a notice string, clearing it on success.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R

/// Removes a scheduled item and reports the outcome through the notice state.
suspend fun removeScheduledMessage(
    context: Context,
    item: ScheduledMessage,
    notice: MutableState<String?>,
) {
    val removed = ChatExtrasStore.remove(context, item.id)
    notice.value =
        when {
            removed -> null
            // The store flag, read straight after this remove, tells an already-sent item from
            // another failure.
            ChatExtrasStore.lastRemoveWasSent -> context.getString(R.string.compose_already_sent)
            else -> context.getString(R.string.compose_cancel_failed)
        }
}
