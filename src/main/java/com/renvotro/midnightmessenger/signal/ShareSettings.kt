package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.renvotro.midnightmessenger.signalpilot.Contact
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.signalpilot.StoryAudience
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every story-sharing preference the share screen edits — who sees the new story, the
 * except / only-share-with selections, and how long a live story lasts — plus the
 * [contacts] it's choosing from and the accounts already [blocked].
 *
 * @property synthetic when true, saves are a no-op ([persist]).
 */
internal class ShareSettings(
    audience: StoryAudience,
    except: Set<String>,
    only: Set<String>,
    hours: Int,
    val contacts: List<Contact>,
    val blocked: Set<String>,
    private val synthetic: Boolean,
) {
    /**
     * Compose state, so edits recompose the screen and viewers is recomputed from the latest
     * values on each read.
     */
    var audience by mutableStateOf(audience)
    var except by mutableStateOf(except)
    var only by mutableStateOf(only)

    /** Live-story lifetime in hours. */
    var hours by mutableIntStateOf(hours)

    /** Who the new story reaches, given the current selection and the blocked accounts. */
    val viewers: List<String>
        get() = Stories.viewers(audience, contacts.map { it.accountId }, except, only, blocked)

    /** Write the whole selection back: audience rules first, then the story lifetime. */
    fun persist(context: Context, scope: CoroutineScope) {
        if (synthetic) return
        // Snapshot the selection before launching, so the save writes what was chosen at this call
        // even if the user keeps editing while the coroutine runs.
        val saveAudience = audience
        val saveExcept = except
        val saveOnly = only
        val saveHours = hours
        // Both saves run in order in one coroutine; the lifetime is written only after the
        // audience call returns.
        scope.launch {
            SignalMessaging.setStoryAudience(context, saveAudience, saveExcept, saveOnly)
            SignalMessaging.setStoryHours(context, saveHours)
        }
    }
}
