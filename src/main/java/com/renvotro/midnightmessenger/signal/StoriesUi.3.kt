package com.renvotro.midnightmessenger.signal

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.signalpilot.Stories
import com.renvotro.midnightmessenger.signalpilot.StoryItem
import com.renvotro.midnightmessenger.signalpilot.UpdatePosting
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.FunniesRing
import com.renvotro.midnightmessenger.ui.RemembranceLauncher
import com.renvotro.midnightmessenger.ui.RemembranceRing
import com.renvotro.midnightmessenger.ui.WhatsNewLauncher
import com.renvotro.midnightmessenger.ui.WhatsNewRing

// True while composing a synthetic preview; handed to the launchers and hides the funnies ring.
private val LocalSyntheticPreview = staticCompositionLocalOf { false }

/**
 * The stories strip: own-update ring then contact rings, a Remembrance ring on
 * days it shows, and a progress ring on the own-update slot while a post is
 * uploading. Hosts the full-screen composer and the viewers.
 */
@Composable
fun UpdatesStrip(
    me: String,
    rings: List<Stories.Ring>,
    mine: List<StoryItem>,
    onMute: (author: String, muted: Boolean) -> Unit,
    onChanged: () -> Unit,
) {
    // Rings and start index shown in the viewer, or null.
    var viewer by remember { mutableStateOf<Pair<List<Stories.Ring>, Int>?>(null) }
    // Whether the viewer over own posts is open.
    var viewingMine by remember { mutableStateOf(false) }
    // Set by the own ring, the posting line and the viewer's share action. Cleared on dismiss or
    // hand-off.
    var composing by remember { mutableStateOf(false) }
    // Contact ring whose long-press menu is open.
    var menuFor by remember { mutableStateOf<Stories.Ring?>(null) }
    Column(Modifier.fillMaxWidth()) {
        // Title row with the count of new updates.
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight takes the free width, pushing the new-count label to the row's end.
            Text(
                stringResource(R.string.upd_updates_title),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = AppType.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            // Muted rings never add to the count, even when unseen. At zero the count label is
            // left out entirely.
            val unseenTotal = rings.count { it.unseen && !it.muted }
            if (unseenTotal > 0) Text(
                pluralStringResource(R.plurals.upd_new_count, unseenTotal, unseenTotal),
                color = MaterialTheme.colorScheme.primary,
                fontSize = AppType.labelMedium,
            )
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Read once here and captured by the launcher lambdas below, so the click handlers
            // need no composition access.
            val preview = LocalSyntheticPreview.current
            // Remembrance ring, on days it has something to show.
            if (RemembranceLauncher.showsToday()) RemembranceRing(onClick = {
                RemembranceLauncher.open(preview)
            })
            // Funnies ring, hidden in synthetic previews.
            if (!preview) FunniesRing()

            // What's-new ring, always present.
            WhatsNewRing(onClick = { WhatsNewLauncher.open(preview) })

            // Own ring.
            val ownLabel = ownUpdateLabel(mine.size, UpdatePoster.status?.posting == true)
            // The own ring is NONE without posts and SEEN with them, never UNSEEN. Tap and the add
            // badge always open the composer.
            UpdateRing(
                label = ownLabel,
                contact = contactOf(me),
                item = mine.lastOrNull(),
                state = if (mine.isEmpty()) RingState.NONE else RingState.SEEN,
                own = true,
                onClick = { composing = true },
                onHold = {
                    // Long-press views own posts or opens the composer, as UpdatePosting.selfTap decides.
                    if (UpdatePosting.selfTap(true, mine.size) == UpdatePosting.SelfTap.VIEW) viewingMine = true
                    else composing = true
                },
                onAdd = { composing = true },
                // A post in flight renders as a progress ring on your own slot.
                progress = UpdatePoster.status?.takeIf { it.posting }?.progress,
                hasPosts = mine.isNotEmpty(),
            )

            // Contact rings, each anchoring its own long-press menu.
            rings.forEach { ring ->
                Box {
                // The viewer gets the whole list plus this ring's index, found with indexOf, so it
                // starts at the first ring equal to this one.
                UpdateRing(
                    label = nameOf(ring.author),
                    contact = contactOf(ring.author),
                    item = ring.items.lastOrNull(),
                    state = when {
                        // Muted is tested before unseen, so a muted ring with unseen items still
                        // shows as MUTED.
                        ring.muted -> RingState.MUTED
                        ring.unseen -> RingState.UNSEEN
                        else -> RingState.SEEN
                    },
                    own = false,
                    // Tap opens the viewer at this ring.
                    onClick = { viewer = rings to rings.indexOf(ring) },
                    // Long-press opens this ring's menu.
                    onHold = { menuFor = ring },
                    onAdd = null,
                )
                    // Each ring's menu expands only while menuFor equals that ring. Dismissing it
                    // or choosing an item clears menuFor.
                    DropdownMenu(
                        expanded = menuFor == ring,
                        onDismissRequest = { menuFor = null },
                    ) {
                        ringMenu(onMute, ring) { menuFor = null }
                    }
                }
            }
        }
        // onCancel stays null when there are no own posts, so the line offers nothing to open.
        PostingLine(
            onTap = { composing = true },
            // With own posts, the line can open them in the viewer.
            onCancel = if (mine.isNotEmpty()) ({ viewingMine = true }) else null,
        )
    }

    // Notify once posts have been made.
    val posted = UpdatePoster.postedCount
    // Keyed on postedCount, so this runs on first composition and again whenever the count
    // changes. A count of zero never notifies, but a count already above zero notifies on entry.
    LaunchedEffect(posted) { if (posted > 0) onChanged() }

    // Viewer over the selected rings.
    viewer?.let { (rs, i) ->
        UpdateViewer(rs, i, me, onChanged, onDismiss = { viewer = null; onChanged() })
    }

    // Viewer over own posts.
    if (viewingMine && mine.isNotEmpty()) {
        // Own posts are wrapped as a single ring so the same viewer can show them, always starting
        // at index 0.
        UpdateViewer(
            rings = listOf(Stories.Ring(me, mine, false, false, 0)),
            startIndex = 0,
            me = me,
            onChanged = onChanged,
            onShare = { viewingMine = false; composing = true },
            onDismiss = { viewingMine = false; onChanged() },
        )
    }
    if (composing) {
        // Handing off to own posts closes the composer first, so both are never open together.
        UpdateComposer(
            onDismiss = { composing = false; onChanged() },
            myStoryCount = mine.size,
            // Hands off from the composer to the viewer over own posts.
            onOpenMine = {
                composing = false
                viewingMine = true
            },
        )
    }
}
