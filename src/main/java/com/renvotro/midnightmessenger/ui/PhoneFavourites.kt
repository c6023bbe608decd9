/*
 * Renders the call screen's favourites row and frequent-contacts grid as contact bubbles, and
 * turns a recent call into a person to show. FavouritesRow keeps the held bubble's key, its pixel
 * offset and its last landing slot in composition state, works out a landing slot from the offset,
 * slides neighbours toward it and reports moves through onMove as a contact lookup plus a target
 * index. FavouritesDragHandler receives those same state holders to drive the gesture.
 * FavouriteBubble draws each person in both the row and FrequentGrid. rememberFrequentPeople ranks
 * people off the main thread and then filters them by the recents suggestion state, while
 * recentCallPerson maps one call to a person by account first and then by number.
 */
package com.renvotro.midnightmessenger.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CallRecents
import com.renvotro.midnightmessenger.calling.CallRecentsModel
import com.renvotro.midnightmessenger.calling.CallRecentsState
import com.renvotro.midnightmessenger.calling.RecentCall
import com.renvotro.midnightmessenger.contacts.BookContact
import com.renvotro.midnightmessenger.contacts.CallPeople
import com.renvotro.midnightmessenger.contacts.CallPerson
import com.renvotro.midnightmessenger.contacts.PrivatePeer
import com.renvotro.midnightmessenger.signal.SignalMessaging

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import kotlin.text.substringBefore

/**
 * Favourites and frequent contacts. Favourites drag to reorder on a
 * slot model: neighbours slide aside while a bubble is held, crossing a
 * slot boundary ticks, accessibility actions move it without dragging,
 * and reduced motion drops the slide animation but keeps the drag.
 */
private val BUBBLE_WIDTH = 88.dp
private val BUBBLE_GAP = 4.dp

@Composable
internal fun FavouritesRow(
    favourites: List<CallPerson>,
    onOpen: (CallPerson) -> Unit,
    onAdd: () -> Unit,
    onMove: (String, Int) -> Unit,
) {
    val haptic = rememberAppHaptic()
    val reduceMotion = rememberReducedMotion()
    val density = LocalDensity.current
    // One slot is a bubble width plus the gap, in pixels; at density 2 that is (88 + 4) × 2 = 184
    // px, the unit every offset-to-index conversion below divides by.
    val slotPx = with(density) { (BUBBLE_WIDTH + BUBBLE_GAP).toPx() }
    // Kept as state holders, not only as delegated vars, because the same holders are handed to
    // FavouritesDragHandler, so the gesture and this composition read and write one shared value.
    val draggedKeyState = remember { mutableStateOf<String?>(null) }
    var draggedKey by draggedKeyState
    val dragOffsetState = remember { mutableFloatStateOf(0f) }
    var dragOffsetPx by dragOffsetState
    // Identity for dragging is the contact lookup, or the name when a favourite has no contact;
    // indexOf returns the first match, so two favourites sharing a key resolve to the earlier one.
    val keys = favourites.map { it.contact?.lookup ?: it.name }
    // -1 means no drag is in progress, or the held key is no longer in the list.
    val fromIndex = draggedKey?.let(keys::indexOf) ?: -1
    // The landing slot is the start index plus the offset rounded to whole slots, clamped to the
    // list. With slotPx 184, fromIndex 1 and an offset of 300 px, 300 / 184 ≈ 1.63 rounds to 2,
    // giving slot 3, or lastIndex if the list is shorter.
    val liveTarget = if (fromIndex < 0) -1
    else (fromIndex + (dragOffsetPx / slotPx).roundToInt()).coerceIn(0, keys.lastIndex)
    // Last landing slot seen, shared with the drag handler as lastTarget; -1 outside a drag.
    val dragTargetState = remember { mutableIntStateOf(-1) }
    var dragTarget by dragTargetState
    val moveUpLabel = stringResource(R.string.call_favourites_move_up)
    val moveDownLabel = stringResource(R.string.call_favourites_move_down)
    // Tick only when the landing slot actually changes mid-drag.
    LaunchedEffect(liveTarget) {
        // dragTarget is -1 when a drag begins, so the first slot computed gives no tick; only
        // later slot changes do.
        if (liveTarget >= 0 && dragTarget >= 0 && liveTarget != dragTarget) {
            haptic(AppHaptic.SELECT)
        }
        // Recorded in every case, so that liveTarget falling back to -1 when the drag ends resets
        // it for the next drag.
        dragTarget = liveTarget
    }
    // Scrolling is switched off while a bubble is held, so horizontal finger motion moves the
    // bubble rather than the row.
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState(), enabled = draggedKey == null)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(BUBBLE_GAP),
    ) {
        favourites.forEachIndexed { index, person ->
            val key = keys[index]
            val lookup = person.contact?.lookup
            // Neighbours step aside to make room at the landing slot.
            val idleTarget = when {
                // The held bubble, and every bubble when nothing is held, keeps its place here;
                // the held bubble's position comes from the drag offset instead.
                fromIndex < 0 || index == fromIndex -> 0f
                // Dragging right from 1 to 3 moves bubbles 2 and 3 one slot left into the vacated
                // space.
                fromIndex < liveTarget && index in fromIndex + 1..liveTarget -> -slotPx
                // Dragging left from 3 to 1 moves bubbles 1 and 2 one slot right.
                fromIndex > liveTarget && index in liveTarget..<fromIndex -> slotPx
                else -> 0f
            }
            // Animates toward idleTarget, so neighbours glide back to 0 when the drag ends or the
            // landing slot changes.
            val neighbourShift by animateFloatAsState(idleTarget, label = "favourite-shift")
            // Index and count are passed as State, so the drag handler and the accessibility
            // actions read the position after a reorder rather than the one captured when they
            // were created.
            val latestIndexState = rememberUpdatedState(index)
            val latestIndex by latestIndexState
            val latestSizeState = rememberUpdatedState(favourites.size)
            val latestSize by latestSizeState
            val dragging = key == draggedKey
            // Only favourites with a contact lookup can be dragged, since onMove names the moved
            // favourite by that lookup.
            val gestureModifier = if (lookup == null) Modifier else Modifier.pointerInput(
                lookup,
                FavouritesDragHandler(
                    key = key,
                    haptics = haptic,
                    dragging = draggedKeyState,
                    dragDx = dragOffsetState,
                    currentIndex = latestIndexState,
                    lastTarget = dragTargetState,
                    step = slotPx,
                    onMove = onMove,
                    lookup = lookup,
                    currentCount = latestSizeState,
                ),
            )
            // The held bubble is drawn above its neighbours and enlarged by 8 percent while it
            // follows the finger.
            Box(
                modifier = Modifier
                    .zIndex(if (dragging) 1f else 0f)
                    .graphicsLayer {
                        translationX = when {
                            key == draggedKey -> dragOffsetPx
                            reduceMotion -> idleTarget // no slide, still reordered
                            else -> neighbourShift
                        }
                    }
                    .scale(if (dragging) 1.08f else 1f)
                    .then(gestureModifier)
                    .semantics {
                        // Actions exist only for favourites with a lookup, and each is offered
                        // only when the move stays in range: up needs an index above 0, down needs
                        // an index below size - 1. Returning true reports the action as handled.
                        if (lookup != null) customActions = buildList {
                            if (latestIndex > 0) add(
                                CustomAccessibilityAction(moveUpLabel) {
                                    onMove(lookup, latestIndex - 1)
                                    true
                                },
                            )
                            if (latestIndex < latestSize - 1) add(
                                CustomAccessibilityAction(moveDownLabel) {
                                    onMove(lookup, latestIndex + 1)
                                    true
                                },
                            )
                        }
                    },
            ) {
                // Tapping opens the person; reordering is left to the gesture and actions attached
                // to the wrapping Box.
                FavouriteBubble(person) { onOpen(person) }
            }
        }
        // The add button closes the row.
        Column(
            modifier = Modifier
                .width(BUBBLE_WIDTH)
                .clickable(
                    onClickLabel = stringResource(R.string.call_favourites_choose),
                    role = Role.Button,
                    onClick = onAdd,
                )
                .padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surfaceVariant,
                content = {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Filled.Add,
                            contentDescription = null,
                            modifier = Modifier.size(AppDimens.iconMedium),
                        )
                    }
                },
            )
            // The label reads the add string while the row is empty and the more string once there
            // are favourites.
            Spacer(Modifier.height(4.dp))
            // Every bubble carries a text label.
            Text(
                text = stringResource(
                    if (favourites.isEmpty()) R.string.action_add else R.string.action_more,
                ),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws one person as a fixed-width, clickable avatar with a first-name label, 64 dp by default;
 * the favourites row uses this default and the frequent grid passes 56.
 */
@Composable
internal fun FavouriteBubble(
    person: CallPerson,
    size: Int = 64,
    onClick: () -> Unit,
) {
    val n = person.name
    Column(
        modifier = Modifier
            .width(BUBBLE_WIDTH)
            .clickable(
                onClickLabel = stringResource(R.string.call_options_for, n),
                role = Role.Button,
                onClick = onClick,
            )
            .padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Photo or initial avatar, with a Midnight mark on people reachable
        // via the app.
        Box {
            // The avatar's identity key falls back from account id to contact lookup to the name
            // itself.
            PersonAvatar(n, person.accountId ?: person.contact?.lookup ?: n, person.photoJpeg, size)
            // The badge is drawn in the same Box after the avatar, so it sits on top at the
            // bottom-right corner.
            if (person.onMidnight) Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.BottomEnd).size(20.dp),
                content = {
                    Box(contentAlignment = Alignment.Center) {
                        MidnightGlyph(Modifier.size(13.dp))
                    }
                },
            )
        }
        // substringBefore returns the whole name when it has no space, so a single-word name is
        // shown in full.
        Spacer(Modifier.height(4.dp))
        // First name only beneath the avatar.
        Text(
            n.substringBefore(' '),
            style = MaterialTheme.typography.labelMedium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows a heading, a note, and the people in rows of four bubbles of size 56; an empty list shows
 * only the two texts.
 */
@Composable
internal fun FrequentGrid(people: List<CallPerson>, onOpen: (CallPerson) -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(
            stringResource(R.string.call_frequent),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 20.dp).semantics { heading() },
        )
        Text(
            stringResource(R.string.call_frequent_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 20.dp),
        )
        // chunked(4) splits 6 people into rows of 4 and 2; the second row then gets two
        // bubble-width spacers, so with SpaceEvenly its bubbles line up under the first row's
        // columns.
        people.chunked(4).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                row.forEach { person -> FavouriteBubble(person, 56) { onOpen(person) } }
                // Keep cells aligned when a row isn't full.
                repeat(4 - row.size) { Spacer(Modifier.width(BUBBLE_WIDTH)) }
            }
        }
    }
}


/** The people for the frequent grid. */
@Composable
internal fun rememberFrequentPeople(
    calls: List<RecentCall>,
    contacts: List<BookContact>,
    peers: List<PrivatePeer>,
    favourites: List<CallPerson>,
): List<CallPerson> {
    // Rebuild when the Signal state changes too.
    val signalContacts by SignalMessaging.state.collectAsState()
    // Someone marked "Don't suggest again" is left out.
    val recents by CallRecents.state.collectAsState()
    // Read during composition, so the string lookup happens here rather than on the IO thread; the
    // producer captures it, and since it is not a key, a change to it alone does not restart the
    // ranking.
    val privateLabel = stringResource(R.string.call_private_number)
    // People are resolved off the main thread.
    return produceState(
        emptyList<CallPerson>(),
        calls, contacts, peers, favourites, signalContacts,
    ) {
        // The state starts empty, so the grid shows no one until the first ranking finishes; a
        // change to any key, signalContacts included though the block never reads it, cancels and
        // reruns it. The suggestion filter runs outside the producer on each recomposition, so a
        // recents change hides or restores people without reranking; a null recents state counts
        // as the default state.
        value = withContext(Dispatchers.IO) {
            rankFrequentPeople(calls, contacts, peers, privateLabel, favourites)
        }
    }.value.filter { CallRecentsModel.shouldSuggest(recents ?: CallRecentsState(), CallPeople.personKey(it)) }
}

/**
 * Resolves a recent call to a display person: by account id when present, otherwise by number, and
 * with the private-number label when the call has neither.
 */
internal fun recentCallPerson(
    call: RecentCall,
    contacts: List<BookContact>,
    peers: List<PrivatePeer>,
    privateNumber: String = "Private number",
): CallPerson = when {
    // Private calls resolve by account: a known peer first, then the
    // Signal contact, then a bare peer.
    call.accountId != null -> {
        // The first peer with a matching account wins; the Signal contact is consulted only when
        // no peer matches, and a peer holding just the account id with null details is the last
        // resort, so this branch always yields a peer.
        val peer = peers.firstOrNull { it.accountId == call.accountId }
            ?: SignalMessaging.contact(call.accountId)?.let {
                PrivatePeer(
                    it.accountId,
                    it.username,
                    it.displayName,
                    it.avatarJpeg,
                )
            }
            ?: PrivatePeer(call.accountId, null, null)
        CallPeople.fromPeer(peer, contacts)
    }
    // A call without a number shows the private-number label.
    call.number == null -> CallPerson(privateNumber, emptyList(), null, null, null, null)
    else -> CallPeople.fromNumber(call.number, contacts, peers)
}
