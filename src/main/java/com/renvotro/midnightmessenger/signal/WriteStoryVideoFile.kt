package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import java.io.File

/**
 * Writes a video story's bytes to a file in the cache.
 * Null when the bytes aren't available.
 */
suspend fun writeStoryVideoFile(
  story: StoryItem,
  bytesFor: (suspend (StoryItem) -> ByteArray?)?,
  context: Context,
  id: String,
): File? {
  val bytes = loadStoryBytes(bytesFor, context, story) ?: return null
  // mkdirs does nothing when the directory already exists.
  val dir = File(context.cacheDir, "signal-play").apply { mkdirs() }
  // The name is keyed by id, so writing the same story again overwrites its file.
  return File(dir, "story-$id.video").apply { writeBytes(bytes) }
}
