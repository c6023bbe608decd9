package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Ephemeral in-progress Update draft, held at object scope so it is shared between screens.
 * [clear] resets every field to its default.
 */
object UpdateDraft {
    var mode by mutableStateOf(ComposeMode.PHOTO)
    var text by mutableStateOf("")
    var gradient by mutableIntStateOf(0)
    var font by mutableStateOf("sans")
    var textColor by mutableStateOf(STORY_TEXT_COLORS[0])
    var drift by mutableStateOf(false)
    val items: SnapshotStateList<DraftItem> = mutableStateListOf<DraftItem>()
    var selected by mutableIntStateOf(0)

    /**
     * Only non-blank text or at least one item counts as content; a changed gradient, font, colour
     * or drift setting alone does not.
     */
    val hasContent: Boolean get() = text.isNotBlank() || items.isNotEmpty()

    fun clear() {
        text = ""; gradient = 0; font = "sans"; textColor = STORY_TEXT_COLORS[0]
        // The items list is a val, so it is emptied in place and any holder of the same list sees
        // it cleared.
        drift = false; items.clear(); selected = 0; mode = ComposeMode.PHOTO
    }
}
