package com.renvotro.midnightmessenger.signal

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renvotro.midnightmessenger.R

/// Replaces one scheduled item's text with the trimmed input and reports the outcome;
/// a failed edit of an item no longer queued is reported as already sent.
suspend fun editScheduledMessage(
    context: Context,
    item: ScheduledMessage,
    target: MutableState<String>,
    notice: MutableState<String?>,
) {
    // The trimmed text is what gets stored.
    val text = target.value.trim()
    val edited = ChatExtrasStore.editText(context, item.id, text)
    notice.value =
        when {
            edited -> null
            // After a failed edit, an id still queued means a real failure; an absent id means it
            // was sent meanwhile.
            ChatExtrasStore.queue.value.items.any { it.id == item.id } ->
                context.getString(R.string.compose_edit_failed)
            else -> context.getString(R.string.compose_already_sent)
        }
}
