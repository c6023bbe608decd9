package com.renvotro.midnightmessenger.signal

import com.renvotro.midnightmessenger.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Maps a picked account id to the name shown for it. */
private val addPeopleNameOfRef: (String) -> String = { id -> addPeopleNameOf(id) }

private suspend fun createGroupFromPicks(
    context: android.content.Context,
    chosen: List<String>,
    onClose: () -> Unit,
    onCallGroup: ((String) -> Unit)?,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
) {
    // The suggested title is built from display names, not raw account ids.
    val title = NewChatPicks.suggestedName(chosen.map { addPeopleNameOf(it) })
    SignalMessaging.createGroupWith(context, title, chosen)
        .onSuccess { groupId ->
            busy.value = false
            // The picker closes before the new group is handed on, so the group opens on top of
            // the chat list.
            onClose()
            onCallGroup?.invoke(groupId)
        }
        .onFailure {
            busy.value = false
            // A failure without a message still shows a readable reason.
            error.value = it.message ?: context.getString(R.string.notif_err_create_group)
        }
}

/** Look up the typed handle and add that person to the selection, then clear the box. */
private suspend fun resolveHandle(
    context: android.content.Context,
    me: String,
    peer: String?,
    handle: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    picks: androidx.compose.runtime.MutableState<NewChatPicks>,
) {
    // A typed "@alice" or " alice " both search for "alice".
    val query = handle.value.trim().removePrefix("@")
    val contact = SignalMessaging.findContact(context, query)
    // Busy is cleared before branching, so every outcome leaves the form usable.
    busy.value = false
    if (contact == null || contact.accountId == me) {
        // No match, or the handle is our own: show why.
        error.value = SignalMessaging.lastProblem()
            ?: context.getString(R.string.chat_start_no_one_called, query)
        return
    }
    // Picking the person already in this chat is ignored, and the typed handle stays in the box.
    if (contact.accountId == peer) return
    picks.value = picks.value.add(contact.accountId, me)
    // The box is cleared only after a successful add, so a failed lookup keeps the text for
    // correction.
    handle.value = ""
}

internal suspend fun createNamedGroup(
    context: android.content.Context,
    members: List<String>,
    name: androidx.compose.runtime.MutableState<String>,
    onCreated: (String) -> Unit,
    photo: androidx.compose.runtime.MutableState<ByteArray?>,
    error: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    val result = SignalMessaging.createGroupWith(context, name.value, members)
    // Apply the picked photo to the new group before opening it.
    result.onSuccess { groupId ->
        photo.value?.let { SignalMessaging.setGroupPhoto(context, groupId, it) }
        onCreated(groupId)
    }
    result.exceptionOrNull()?.let { error.value = it.message }
    busy.value = false
}

/**
 * Decode a picked image off the main thread. Null when unreadable, so a bad pick
 * never crashes the caller.
 */
private suspend fun decodeAvatar(
    context: android.content.Context,
    uri: android.net.Uri,
): ByteArray? =
    withContext(Dispatchers.IO) {
        runCatching { SignalMediaPrep.avatar(context, uri) }.getOrNull()
    }

/**
 * Decode a picked image and hold it as the pending group photo. On failure shows a
 * reason and keeps the current photo; a bad pick never crashes.
 */
private suspend fun pickAvatar(
    context: android.content.Context,
    uri: android.net.Uri,
    error: androidx.compose.runtime.MutableState<String?>,
    photo: androidx.compose.runtime.MutableState<ByteArray?>,
) {
    val bytes = decodeAvatar(context, uri)
    if (bytes == null) {
        error.value = context.getString(R.string.prof_photo_unreadable)
    } else {
        photo.value = bytes
        // A good pick clears any earlier unreadable-image error.
        error.value = null
    }
}

/** The name a picked account goes by in the new group's title: its display name, else its
 *  handle, else the short id the app shows for unknown accounts. */
internal fun addPeopleNameOf(id: String): String {
    val contact = SignalMessaging.contact(id)
    return contact?.displayName?.takeIf { it.isNotBlank() }
        ?: contact?.username?.takeIf { it.isNotBlank() }
        ?: SignalMessaging.displayNameOf(id)
}
