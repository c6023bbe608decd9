package com.renvotro.midnightmessenger.signal

import android.content.Context
import android.graphics.Bitmap
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes a photo story to a bitmap.
 * Null when the story carries no picture.
 */
suspend fun decodeStoryPhoto(
  story: StoryItem,
  bytesFor: suspend (StoryItem) -> ByteArray?,
  context: Context,
): Bitmap? {
  // Inline jpeg wins; attachment bytes are fetched only for image MIME types, so other attachments
  // give null.
  val bytes = story.jpeg ?: if (
    story.attachmentId != null && story.mime?.startsWith("image/") == true
  ) {
    viewerBytes(bytesFor, context, story)
  } else {
    null
  }
  return bytes?.let { MediaEditorExport.decodePhoto(it, 1440) }
}

/** The story's attachment bytes for the viewer, fetched off the main thread; null when they can't be had. */
internal suspend fun viewerBytes(bytesFor: suspend (StoryItem) -> ByteArray?, context: Context, story: StoryItem): ByteArray? =
    withContext(Dispatchers.IO) { runCatching { bytesFor(story) }.getOrNull() }
