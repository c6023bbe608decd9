package com.renvotro.midnightmessenger.signal

import android.content.Context
import com.renvotro.midnightmessenger.signalpilot.StoryItem

// image bytes for the Update preview: the caller's provider first, then the story's inline or attachment bytes
private suspend fun previewBytes(
    bytesFor: (suspend () -> ByteArray?)?,
    story: StoryItem,
    context: Context,
): ByteArray? =
    bytesFor?.invoke()
        ?: story.jpeg
        ?: story.attachmentId?.let { SignalMessaging.attachmentBytes(context, it) }
