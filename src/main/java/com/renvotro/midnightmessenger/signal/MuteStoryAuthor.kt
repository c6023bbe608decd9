/*
 * Flips the author's story-mute setting, then reports the result through a note.
 */
package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.StoryItem

/** Toggles muting of the story's author, then shows the matching note. */
suspend fun muteStoryAuthor(
    context: Context,
    story: StoryItem,
    isMuted: Boolean,
    onChanged: () -> Unit,
    unmutedNote: String,
    mutedNote: String,
    note: MutableState<String?>,
) {
    SignalMessaging.setStoryAuthorMuted(
        context,
        story.author,
        !isMuted,
    )
    onChanged()
    // The note follows the new state, so isMuted true (now unmuted) shows unmutedNote.
    note.value = if (isMuted) unmutedNote else mutedNote
}
