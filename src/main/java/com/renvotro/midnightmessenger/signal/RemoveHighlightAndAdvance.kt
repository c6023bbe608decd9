/*
 * Removes a highlight and shows a note for previews or failures. Inside the highlights viewer, it
 * also hides the story and steps the position back.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.StoryItem

/** Removes a story from your profile highlights, then updates the viewer. */
suspend fun removeHighlightAndAdvance(
  synthetic: Boolean,
  previewNote: String,
  context: Context,
  id: String,
  onChanged: () -> Unit,
  highlights: Boolean,
  onRemoveHighlight: ((String) -> Unit)?,
  items: List<StoryItem>,
  note: MutableState<String?>,
  pinRevision: MutableIntState,
  deleted: MutableState<Set<String>>,
  progress: MutableFloatState,
  index: MutableIntState,
) {
  if (synthetic) {
    note.value = previewNote
    return
  }
  // A null result from removeHighlight counts as success, and any other value is treated as
  // failure.
  val removed = SignalMessaging.removeHighlight(context, id) == null
  if (!removed) {
    note.value = context.getString(R.string.upd_remove_failed)
    return
  }
  // Incrementing pinRevision changes its value, so anything reading it sees an update.
  pinRevision.intValue = pinRevision.intValue + 1
  onChanged()
  if (highlights) {
    onRemoveHighlight?.invoke(id)
    deleted.value = deleted.value + id
    progress.floatValue = 0f
    // For example, with 3 items at index 2 the index becomes 1, while at index 0 it stays.
    if (index.intValue > 0 && index.intValue >= items.size - 1) {
      index.intValue = index.intValue - 1
    }
  } else {
    note.value = context.getString(R.string.upd_removed_from_profile)
  }
}
