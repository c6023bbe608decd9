/*
 * Turns the folder editor's draft into a single folder-update transform, choosing add, delete or
 * edit from the editing folder and delete flag.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context

import java.util.UUID

/// Persists folder create/edit/delete, re-selecting ALL when the selected folder is deleted.
suspend fun folderChipsSave(
    context: Context,
    deleting: Boolean,
    editing: ChatFolder?,
    selected: String,
    setSelected: (String) -> Unit,
    draftName: String,
    draftIds: Set<String>,
) {
    ChatExtrasStore.updateFolders(context) {
        when {
            // A null editing folder always creates, even with deleting set; each new folder gets a
            // random UUID id.
            editing == null -> it.add(UUID.randomUUID().toString(), draftName, draftIds)
            deleting -> it.delete(editing.id)
            else -> it.edit(editing.id, draftName, draftIds)
        }
    }
    val editingId = editing?.id
    if (deleting && editingId != null && selected == editingId) setSelected("ALL")
}
