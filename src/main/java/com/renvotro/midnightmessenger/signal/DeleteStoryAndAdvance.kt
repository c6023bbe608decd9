package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.StoryItem

/** Deletes the story unless it is synthetic, then updates the viewer. */
suspend fun deleteStoryAndAdvance(
  synthetic: Boolean,
  context: Context,
  id: String,
  items: List<StoryItem>,
  onChanged: () -> Unit,
  deleted: MutableState<Set<String>>,
  progress: MutableFloatState,
  index: MutableIntState,
) {
  // Synthetic stories skip the delete call and count as removed.
  val removed = synthetic || SignalMessaging.deleteOwnStory(context, id)
  // A failed delete leaves the deleted set, progress and index unchanged.
  if (!removed) return
  deleted.value = deleted.value + id
  progress.floatValue = 0f
  // Step back when the removed story was the last one.
  if (index.intValue > 0 && index.intValue >= items.size - 1) {
    // With 3 items at index 2, index becomes 1; index 0 never moves.
    index.intValue = index.intValue - 1
  }
  onChanged()
}
