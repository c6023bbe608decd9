package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableIntState

/**
 * Sets the author's story mute flag, then bumps the local revision of the
 * story-ring row.
 */
internal class StoryRingMuteAction(
  private val context: Context,
  private val author: String,
  private val mute: Boolean,
  private val localRevision: MutableIntState,
) {
  suspend operator fun invoke() {
    SignalMessaging.setStoryAuthorMuted(context, author, mute)
    // The revision is bumped only after the mute call returns, so an exception there leaves it
    // unchanged.
    localRevision.intValue = localRevision.intValue + 1
  }
}
