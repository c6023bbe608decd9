package com.renvotro.midnightmessenger.signal

import androidx.compose.runtime.MutableState
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.signalpilot.LinkPreview
import kotlinx.coroutines.delay

/**
 * Debounced link-preview fetch for the URL currently in the draft.
 */
internal suspend fun fetchLinkPreview(
    previewsOn: Boolean,
    isSelf: Boolean,
    draftUrl: String?,
    editing: MutableState<ChatEntry?>,
    removedPreviewUrl: MutableState<String?>,
    linkPreview: MutableState<LinkPreview?>,
) {
    // No preview while previews are off, in the self chat or while editing a message,
    // and none for a URL the user has just removed.
    if (!previewsOn || isSelf || editing.value != null) {
        linkPreview.value = null
    } else if (draftUrl == null || draftUrl == removedPreviewUrl.value) {
        linkPreview.value = null
    } else if (linkPreview.value?.url != draftUrl) {
        // Reached only when the shown preview is for another URL. Clearing it first hides that
        // stale card during the wait.
        linkPreview.value = null
        delay(800) // debounce so it doesn't fetch on every keystroke
        // A preview whose url already equals draftUrl is kept and not fetched again.
        linkPreview.value = LinkPreviewFetcher.build(draftUrl)
    }
}
