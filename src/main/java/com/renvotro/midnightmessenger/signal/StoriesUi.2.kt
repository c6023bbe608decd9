package com.renvotro.midnightmessenger.signal

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import com.renvotro.midnightmessenger.signalpilot.Stories
import kotlinx.coroutines.launch

// Builds the story ring row: reads the current account, gathers the rings, seen and muted
// state, and hands the results to the updates strip together with its open and refresh
// callbacks. The stored data is reloaded whenever the revision or the local tick changes.
@Composable
fun StoryRingRow(revision: Int) {
    // With no account, nothing is shown.
    val me = SignalMessaging.myAccountId() ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tick = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val all = remember(tick.intValue, revision) { SignalMessaging.stories() }
    val seen = remember(tick.intValue, revision) { SignalMessaging.seenStories() }
    val muted = remember(tick.intValue, revision) { SignalMessaging.mutedStoryAuthors() }
    val rings = remember(all, seen, muted) { Stories.rings(all, me, seen, muted) }
    val myStories = remember(all) {
        // Own stories run oldest first.
        all.filter { it.author == me }.sortedBy { it.sentAt }
    }
    val openStory: (String, Boolean) -> Unit = remember(scope, context) {
        { author, mine ->
            scope.launch { runCatching { openStories(context, author, mine, tick) } }
        }
    }
    // Bumping the tick changes the keys of the three store reads above, so refresh re-reads
    // stories, seen and muted state without a new revision.
    val refresh: () -> Unit = remember { { tick.intValue++ } }
    UpdatesStrip(me, rings, myStories, openStory, refresh)
}
