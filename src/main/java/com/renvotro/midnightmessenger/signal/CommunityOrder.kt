package com.renvotro.midnightmessenger.signal

import java.util.Locale
import kotlin.comparisons.compareBy
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.rememberAppHaptic

/**
 * Ordering of the Community tab: the default rank of official communities, the user's saved order, and
 * its text form.
 */
object CommunityOrder {

    /** Cap on how many saved ids are written or read. */
    const val MAX_SAVED = 500

    /** The preset handles in their hand-picked order, without "midnightselect" and "carriermsg". */
    val DEFAULT_HANDLES: List<String> =
        OnboardingCommunities.MIDNIGHT_HANDLES.map { (handle) -> handle }
            .filter { it != "midnightselect" && it != "carriermsg" }

    /**
     * An official row's own [order] when it has a real one; otherwise the 1-based position of [handle]
     * (case-insensitive, without a leading "@") in [DEFAULT_HANDLES], or null when it isn't there.
     */
    fun rank(handle: String?, official: Boolean, order: Int?): Int? {
        // Int.MAX_VALUE counts as no order. A non-official row's order is always ignored.
        if (official && order != null && order != Int.MAX_VALUE) return order
        // Example: "@Foo" looks up "foo". A null handle is never found, so it gets no rank.
        val index = DEFAULT_HANDLES.indexOf(handle?.lowercase(Locale.ROOT)?.removePrefix("@"))
        return if (index >= 0) index + 1 else null
    }

    /** Sorts by rank, unranked last; ties keep their original order. */
    fun <T> sorted(items: List<T>, rankOf: (T) -> Int?): List<T> =
        items.withIndex()
            .sortedWith(compareBy({ rankOf(it.value) ?: Int.MAX_VALUE }, { it.index }))
            .map { it.value }

    /**
     * The items named in [saved] first, in that order, then the rest in [defaultOrder]'s order. Saved ids
     * with no matching item are skipped.
     */
    fun <T> personal(defaultOrder: List<T>, idOf: (T) -> String, saved: List<String>): List<T> {
        if (saved.isEmpty()) return defaultOrder
        val byId = defaultOrder.associateBy(idOf)
        // distinct so a repeated saved id places its item only once.
        val picked = saved.distinct().mapNotNull { byId[it] }
        val pickedIds = picked.map(idOf).toSet()
        return picked + defaultOrder.filter { idOf(it) !in pickedIds }
    }

    /** Moves the item at [from] to [to] (clamped to the list); an out-of-range [from] changes nothing. */
    fun <T> move(list: List<T>, from: Int, to: Int): List<T> {
        // This also guards the empty list, where coerceIn(0, -1) would throw.
        if (from !in list.indices) return list
        val target = to.coerceIn(0, list.lastIndex)
        if (from == target) return list
        // target is an index into the shortened list. For example, [a,b,c] moving 0 to 9 clamps to
        // 2, giving [b,c,a].
        return list.toMutableList().apply { add(target, removeAt(from)) }
    }

    /**
     * Newline is the separator, so ids containing one are dropped. Filtering after take means
     * dropped ids still count toward the cap.
     */
    fun encode(ids: List<String>): String =
        ids.distinct().take(MAX_SAVED).filter { it.isNotBlank() && '\n' !in it }.joinToString("\n")

    /**
     * Trims each line and applies distinct and the cap again, so text not written by encode is
     * also bounded.
     */
    fun decode(text: String): List<String> =
        text.split('\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct().take(MAX_SAVED)

    /** The order the rows are shown in: the chosen order first, anything new after it, and
     * anything the operator has since removed out of the list. */
    fun ordered(order: List<String>, communities: List<String>): List<String> {
        // This keeps the saved sequence but drops keys that are no longer in communities. For
        // example, order [b, x, a] with communities [a, b, c] gives live [b, a].
        val live = order.filter(communities::contains)
        // Communities missing from the saved order follow it in their own relative order, so the
        // example above yields [b, a, c].
        return live + communities.filterNot(live::contains)
    }
}

/*
 * Holding a community row and dragging it vertically lifts it out of the list
 * and lets the neighbours make room. Releasing drops the community into the new slot.
 */

/**
 * A column whose rows can be reordered by long-press-and-drag or through accessibility
 * actions; [onMoved] receives the new order of keys.
 */
@Composable
fun <T> ReorderableColumn(
    items: List<T>,
    key: (T) -> String,
    label: (T) -> String,
    onMoved: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
    row: @Composable (item: T, dragging: Boolean) -> Unit,
) {
    val haptics = rememberAppHaptic()
    // The order while a drag is in flight. Outside one, the caller's order wins:
    // a drop/move that replaced the list underneath us shows up here for free
    // instead of having to be reconciled.
    val local = remember { mutableStateOf(items) }
    val draggedKey = remember { mutableStateOf<String?>(null) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    val rowHeights = remember { mutableStateMapOf<String, Int>() }

    // The list is resynced from items only while no drag is running. Otherwise a recomposition
    // carrying the caller's older order would snap the dragged row back mid-gesture.
    if (draggedKey.value == null) {
        // The comparison is by keys only.
        val songBefore = local.value.map(key)
        val songNow = items.map(key)
        if (songBefore != songNow) {
            local.value = items
        }
    }

    // Latest list for the accessibility actions, so they index into the current order.
    val current = rememberUpdatedState(local.value)
    // Latest caller order, so a drop is compared against what the caller holds now.
    val latestItems = rememberUpdatedState(items)

    val screenDensity = LocalDensity.current
    // This matches spacedBy(8.dp), so one slot is a row's height plus this gap.
    val gapPx = with(screenDensity) { 8.dp.toPx() }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (item in local.value) {
            val itemKey = key(item)
            // Keying by community makes the lift animation and pointerInput state follow the row
            // as it changes position.
            androidx.compose.runtime.key(itemKey) {
                val isDragged = itemKey == draggedKey.value

                // Spring, so the row gives way with a lift instead of snapping between slots.
                val grow = animateFloatAsState(
                    targetValue = if (isDragged) 1.03f else 1f,
                    label = "lift",
                )

                // A zIndex of 1 draws the dragged row above the neighbours it slides across.
                val rowModifier = Modifier
                    .zIndex(if (isDragged) 1f else 0f)
                    .graphicsLayer {
                        // Only the dragged row is offset. The others move because the column lays
                        // them out in the new order.
                        translationY = if (isDragged) dragOffset.floatValue else 0f
                        scaleX = grow.value
                        scaleY = grow.value
                    }
                    .then(
                        if (isDragged) {
                            Modifier.shadow(10.dp, RoundedCornerShape(18.dp))
                        } else {
                            Modifier
                        },
                    )
                    .onSizeChanged { rowHeights[itemKey] = it.height }
                    // Every rearrangement a touch-and-drag can make is reachable by talkback,
                    // which sees these as ordinary "Move up" / "Move down" actions.
                    .semantics(mergeDescendants = false) {
                        // When the key isn't in the current list, at is -1 and neither action is
                        // offered.
                        val at = current.value.indexOfFirst { key(it) == itemKey }
                        val up = if (at > 0) {
                            CustomAccessibilityAction("Move ${label(item)} up") {
                                local.value = CommunityOrder.move(local.value, at, at - 1)
                                onMoved(local.value.map(key))
                                true
                            }
                        } else {
                            null
                        }
                        val down = if (at >= 0 && at < current.value.lastIndex) {
                            CustomAccessibilityAction("Move ${label(item)} down") {
                                local.value = CommunityOrder.move(local.value, at, at + 1)
                                onMoved(local.value.map(key))
                                true
                            }
                        } else {
                            null
                        }
                        customActions = listOfNotNull(up, down)
                    }
                    .pointerInput(itemKey) {
                        awaitEachGesture {
                            // The Initial pass with requireUnconsumed = false still sees the down
                            // when row content such as a clickable consumes it.
                            val press = awaitFirstDown(
                                requireUnconsumed = false,
                                pass = PointerEventPass.Initial,
                            )

                            // A finger that lifts, disappears or moves past the touch slop
                            // before the long-press timeout is a tap or a scroll, not a drag:
                            // the row is left alone.
                            val ended = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                                while (true) {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                    val change = event.changes.firstOrNull { it.id == press.id }
                                        ?: return@withTimeoutOrNull true
                                    if (change.pressed
                                        && (change.position - press.position).getDistance() <=
                                        viewConfiguration.touchSlop
                                    ) {
                                        continue
                                    }
                                    return@withTimeoutOrNull true
                                }
                                @Suppress("UNREACHABLE_CODE")
                                false
                            }
                            // A null result means the timeout fired with the finger still down and
                            // within slop, which is the long press.
                            if (ended != null) return@awaitEachGesture

                            draggedKey.value = itemKey
                            dragOffset.floatValue = 0f
                            haptics(AppHaptic.LONG_PRESS)

                            // Read the pointer before anything else can take it: this is what
                            // keeps a row that is being dragged from also being scrolled or
                            // opened underneath it.
                            while (true) {
                                val event = awaitPointerEvent(PointerEventPass.Initial)
                                val change = event.changes.firstOrNull { it.id == press.id }
                                    ?: break
                                val dy = change.positionChange().y
                                change.consume()
                                // A release ends the drag. The movement carried by the release
                                // event is not applied.
                                if (!change.pressed) break

                                dragOffset.floatValue += dy
                                val order = local.value
                                val here = order.indexOfFirst { key(it) == itemKey }
                                // If the dragged row is no longer in the list, the drag stops
                                // there.
                                if (here < 0) break

                                // Only swap once the dragged row has covered half the
                                // neighbour's height, so a long row doesn't flip-flop.
                                if (dragOffset.floatValue > 0f && here < order.lastIndex) {
                                    // An unmeasured neighbour counts as height 0, so it swaps
                                    // after half a gap. For example, a 120 px row with a 24 px gap
                                    // swaps once the offset passes 72 px.
                                    val below = (rowHeights[key(order[here + 1])] ?: 0) + gapPx
                                    if (dragOffset.floatValue > below / 2) {
                                        local.value = CommunityOrder.move(order, here, here + 1)
                                        // The row's slot has moved down by one full slot, so the
                                        // offset shrinks by the same amount. This keeps the row
                                        // under the finger, e.g. 80 − 144 = −64.
                                        dragOffset.floatValue -= below
                                        haptics(AppHaptic.SELECT)
                                    }
                                } else if (dragOffset.floatValue < 0f && here > 0) {
                                    val above = (rowHeights[key(order[here - 1])] ?: 0) + gapPx
                                    if (-dragOffset.floatValue > above / 2) {
                                        local.value = CommunityOrder.move(order, here, here - 1)
                                        // This mirrors the downward case, with the slot moving up.
                                        dragOffset.floatValue += above
                                        haptics(AppHaptic.SELECT)
                                    }
                                }
                            }

                            // Clearing the drag state first lets the next recomposition resync
                            // from items again.
                            draggedKey.value = null
                            dragOffset.floatValue = 0f
                            val dropped = local.value.map(key)
                            // onMoved is called only when the drop left the key order different
                            // from the caller's.
                            if (dropped != latestItems.value.map(key)) {
                                onMoved(dropped)
                            }
                        }
                    }

                Box(modifier = rowModifier, contentAlignment = Alignment.TopStart) {
                    row(item, isDragged)
                }
            }
        }
    }
}
