package com.renvotro.midnightmessenger.signal

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvotro.midnightmessenger.perf.PerfMarkOnDrawn
import com.renvotro.midnightmessenger.perf.PerfMarks
import com.renvotro.midnightmessenger.signalpilot.ChatEntry
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.Motion
import com.renvotro.midnightmessenger.ui.UxPass
import com.renvotro.midnightmessenger.ui.appSecurePolicy
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scroll-follow state for the reversed message list. Each composition compares the current
 * entry keys with the last shown ones, turns the difference into a [ChatScrollPlan.Event],
 * and pins the list to the newest row when the plan says to keep the bottom. A collector
 * tracks whether the list sits at the bottom and whether the user is scrolling.
 */
@Composable
fun rememberChatFollow(
    chatKey: String,
    entries: List<ChatEntry>,
    listState: LazyListState,
    lead: Int = 0,
): ChatFollowState {
    // A new chatKey or lead gives a fresh state, so opened and shownKeys start over for each chat.
    val follow = remember(chatKey, lead) { ChatFollowState(lead = lead) }
    // The keys are rebuilt only when a different entries list instance arrives.
    val keys = remember(entries) { ChatTimeline.keys(entries) }
    SideEffect {
        // Before the first Opened event, an unchanged key list still goes through the plan. After
        // that, equal keys skip all work.
        if (follow.opened && keys == follow.shownKeys) return@SideEffect
        // the predicate counts unseen incoming rows among the newest `grew` entries
        val event = ChatScrollPlan.event(
            previousKeys = follow.shownKeys,
            keys = keys,
            opened = follow.opened,
            newestOutgoing = entries.lastOrNull()?.outgoing == true,
        ) { grew -> ChatTimeline.unseenIncoming(entries.subList((entries.size - grew).coerceAtLeast(0), entries.size)) }
        // record the keys before acting on the event
        follow.shownKeys = keys
        // The keys are already recorded, so a null event is not replayed on the next pass.
        if (event == null) return@SideEffect
        if (event == ChatScrollPlan.Event.Opened) follow.opened = true
        val action = follow.apply(event)
        // only new rows or the first opening scroll the list
        val scrollable = event is ChatScrollPlan.Event.NewRows || event == ChatScrollPlan.Event.Opened
        // Index 0 is the newest row in the reversed list. requestScrollToItem is not suspending
        // and applies on the next measure, so it can run from SideEffect.
        if (action.keepBottom && scrollable) listState.requestScrollToItem(0)
    }
    // The slack is in pixels and is a key of the effect below, so a density change restarts the
    // collector.
    val atBottomSlack = with(LocalDensity.current) { 48.dp.roundToPx() }
    LaunchedEffect(listState, follow, atBottomSlack) {
        // snapshotFlow re-reads the scroll state whenever it changes
        snapshotFlow {
            // jumping is excluded so the jump button's own scroll is not counted as user
            // scrolling. snapshotFlow emits only when the pair changes, so the collector runs on
            // transitions, not on every frame.
            ChatScrollPlan.atBottomReversed(
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
                follow.lead,
                atBottomSlack,
            ) to (listState.isScrollInProgress && !follow.jumping)
        }.collect { (end, userScrolling) ->
            // Only the reader's own scroll unpins the list. Reaching the latest row clears the
            // unseen count that feeds the badge and description.
            if (end || userScrolling) follow.apply(ChatScrollPlan.Event.UserScrolled(atBottom = end))
        }
    }
    return follow
}

/** Saveable list state, keyed on the chat. */
@Composable
fun rememberChatListState(chatKey: String): LazyListState =
    rememberSaveable(chatKey, saver = LazyListState.Saver) { LazyListState() }

/** Floating button that jumps back to the newest message, with a badge for the unseen
 *  count. Visibility follows [ChatScrollPlan.showsJump] once the list holds more rows
 *  than the follow lead. */
@Composable
fun JumpToLatestButton(
    follow: ChatFollowState,
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    val reduced = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    // derivedStateOf: recomposes only when the verdict flips, not on every layout pass
    val cleared = remember(follow, listState) {
        // The button stays hidden until the list holds more items than follow.lead.
        derivedStateOf { listState.layoutInfo.totalItemsCount > follow.lead }
    }
    AnimatedVisibility(
        visible = ChatScrollPlan.showsJump(follow.state, cleared.value),
        modifier = modifier,
        enter = Motion.popIn(reduced),
        exit = Motion.popOut(reduced),
    ) {
        val badge = ChatTimeline.unseenLabel(follow.unseen)
        Box {
            SmallFloatingActionButton(
                onClick = {
                    val step = follow.apply(ChatScrollPlan.Event.JumpTapped)
                    scope.launch {
                        if (!step.keepBottom) return@launch
                        // While set, the collector above reads isScrollInProgress as false. The
                        // finally block clears it even when a user drag cancels
                        // animateScrollToItem partway.
                        follow.jumping = true
                        try {
                            // Reduced motion jumps instantly instead of animating.
                            if (reduced) listState.scrollToItem(0) else listState.animateScrollToItem(0)
                        } finally {
                            follow.jumping = false
                        }
                    }
                },
                // the description carries the unseen count for screen readers
                modifier = Modifier.padding(4.dp).semantics {
                    // The wording changes between none, one and many unseen messages.
                    contentDescription = when (follow.unseen) {
                        0 -> "Jump to latest message"
                        1 -> "Jump to latest message, 1 new message"
                        else -> "Jump to latest message, ${follow.unseen} new messages"
                    }
                },
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ) {
                // There is no icon description because the button's semantics already carry it.
                Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
            }
            // A null label means no badge is drawn.
            if (badge != null) {
                Surface(
                    color = MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(10.dp),
                    // the badge IS the count — drop its own text from the a11y tree
                    modifier = Modifier.align(Alignment.TopEnd).clearAndSetSemantics {},
                ) {
                    Text(
                        badge,
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = AppType.labelMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
            }
        }
    }
}

/** The little date pill between message groups; the paper skin uses the theme's
 *  surface variant, other skins a dark translucent pill. */
@Composable
fun DaySeparator(label: String) {
    Box(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        val g = CherAmi.isPaper
        Surface(
            color = if (g) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.85f) else Color(0xFF0F1620).copy(alpha = 0.6f),
            shape = RoundedCornerShape(if (g) 12.dp else 8.dp),
            // the pill is a section boundary: headings let TalkBack users jump group to group
            modifier = Modifier.semantics { heading() },
        ) {
            Text(
                label,
                color = if (g) MaterialTheme.colorScheme.onSurfaceVariant else Color(0xFFE6E8EB),
                fontSize = AppType.labelMedium,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
    }
}

/**
 * Decodes photo bytes off the main thread via [produceState]. The first composition is
 * seeded from [DecodedImages]' cache when the image was already decoded.
 */
@Composable
fun rememberDecodedBitmap(bytes: ByteArray?, maxPx: Int): Bitmap? {
    val bitmap by produceState(
        initialValue = bytes?.let { DecodedImages.cached(it, maxPx) },
        bytes, maxPx,
    ) {
        // Null bytes clear any previous bitmap.
        if (bytes == null) {
            value = null
            return@produceState
        }
        // already in the cache: nothing to decode
        DecodedImages.cached(bytes, maxPx)?.let { value = it; return@produceState }
        // Decoding runs on Dispatchers.Default. The result is assigned back in the producer's own
        // context.
        value = withContext(Dispatchers.Default) { DecodedImages.decode(bytes, maxPx) }
    }
    return bitmap
}

/**
 * Swipe-to-reply: dragging a bubble toward its message-side edge past a threshold calls
 * [onReply] on release. While the bubble is moved, a reply arrow in a growing disc is drawn
 * behind it. When [enabled] is false the modifier is returned unchanged.
 */
fun Modifier.swipeToReply(enabled: Boolean, onReply: () -> Unit): Modifier {
    // When disabled, no gesture detector, state or drawing is attached.
    if (!enabled) return this
    return composed {
        val reduced = rememberReducedMotion()
        val haptic = rememberAppHaptic()
        // The pointerInput block is keyed only on rtl, so it must read the latest onReply through
        // this state rather than capture the first one.
        val currentOnReply by rememberUpdatedState(onReply)
        val scope = rememberCoroutineScope()
        val offset = remember { Animatable(0f) }
        val density = LocalDensity.current
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        // colors are read here, outside the draw lambda
        val keelHue = CherAmi.colors.brass
        val keelInk = CherAmi.colors.surface
        val stretchPx = with(density) { 56.dp.toPx() }
        val capPx = with(density) { 88.dp.toPx() }
        val keelDiameter = with(density) { 32.dp.toPx() }
        // A change of layout direction restarts the detector with the flipped drag sign.
        pointerInput(rtl) {
            // armed while the drag is past the reply threshold
            var armed = false
            detectHorizontalDragGestures(
                onDragStart = { armed = false },
                onDragEnd = {
                    if (armed) currentOnReply()
                    scope.launch { if (reduced) offset.snapTo(0f) else offset.animateTo(0f) }
                },
                onDragCancel = { scope.launch { offset.snapTo(0f) } },
            ) { change, dragAmount ->
                val toward = if (rtl) -dragAmount else dragAmount
                // Dragging the opposite way is clamped at 0, so the bubble never moves the other
                // direction. Travel stops at 88dp.
                val next = (offset.value + toward).coerceIn(0f, capPx)
                change.consume()
                val crossed = next >= stretchPx
                // The tick fires only on entering the armed zone. Dropping back under the
                // threshold disarms, so releasing there does not reply.
                if (crossed && !armed) haptic(AppHaptic.SELECT)
                armed = crossed
                // Each drag event snaps the offset, so the bubble follows the finger with no
                // easing.
                scope.launch { offset.snapTo(next) }
            }
        }.drawBehind {
            val progress = offset.value
            if (progress <= 0f) return@drawBehind
            // Converts pixels to dp for the scale curve. For example, 112px at density 2 gives
            // 56dp.
            val rest = progress / density.density
            val keelRadius = keelDiameter / 2f
            val radius = UxPass.SwipeReply.circleScale(rest, reduced) * keelRadius
            // Discs under half a pixel are not drawn.
            if (radius <= 0.5f) return@drawBehind
            // Alpha rises with travel but never drops below 0.35. At 28dp of the 56dp threshold it
            // is 0.5, and below 19.6dp it stays at 0.35.
            val alpha = (progress / stretchPx).coerceIn(0.35f, 1f)
            // the disc sits at the edge the bubble moves away from
            val centerX = if (rtl) size.width - keelRadius - 4.dp.toPx() else keelRadius + 4.dp.toPx()
            val center = Offset(centerX, size.height / 2f)
            drawCircle(
                color = keelHue.copy(alpha = alpha),
                radius = radius,
                center = center,
            )
            // the reply arrow mirrors for RTL
            val direction = if (rtl) -1f else 1f
            // The arrow is sized from the disc radius, so it grows with the disc.
            val head = radius * 0.45f
            val arrowPath = Path().apply {
                // This draws a curved shaft, then a separate chevron for the head. The direction
                // flips the x terms for RTL.
                moveTo(center.x + direction * head, center.y + head * 0.6f)
                cubicTo(
                    center.x + direction * head, center.y - head * 0.4f,
                    center.x, center.y - head * 0.4f,
                    center.x - direction * head * 0.8f, center.y - head * 0.4f,
                )
                moveTo(center.x - direction * head * 0.2f, center.y - head * 0.95f)
                lineTo(center.x - direction * head * 0.8f, center.y - head * 0.4f)
                lineTo(center.x - direction * head * 0.2f, center.y + head * 0.15f)
            }
            drawPath(
                path = arrowPath,
                color = keelInk.copy(alpha = alpha),
                style = Stroke(width = 1.8.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }.offset { IntOffset((offset.value).roundToInt(), 0) }
    }
}

@Composable fun PhotoViewerDialog(bitmap: Bitmap, description: String, onClose: () -> Unit) {
    // Marks the photo moment once this bitmap is drawn.
    PerfMarkOnDrawn(PerfMarks.Moment.PHOTO, bitmap)
    val reduced = rememberReducedMotion()
    val scope = rememberCoroutineScope()
    val viewerScale = remember { Animatable(1f) }
    val viewerPan = remember { mutableStateOf(Offset.Zero) }
    // The viewer passes true to the app's secure policy for the dialog window.
    val viewSecurePolicy = appSecurePolicy(true)
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(securePolicy = viewSecurePolicy, usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = description, // the photo is content — read it aloud
                modifier = Modifier.align(Alignment.Center).fillMaxWidth()
                    .pointerInput(Unit) {
                        // Each pinch multiplies the current scale. The pan adds raw screen deltas
                        // regardless of the zoom level.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scope.launch { viewerScale.snapTo(viewerScale.value * zoom) }
                            viewerPan.value += pan
                        }
                    }
                    // double-tap toggles 1x <-> 2x; reduced motion snaps instead of animating
                    .pointerInput(Unit) {
                        detectTapGestures(
                            onDoubleTap = {
                                val target = if (viewerScale.value > 1f) 1f else 2f
                                scope.launch {
                                    if (reduced) viewerScale.snapTo(target) else viewerScale.animateTo(target)
                                }
                                viewerPan.value = Offset.Zero
                            },
                        )
                    }
                    .graphicsLayer {
                        scaleX = viewerScale.value
                        scaleY = viewerScale.value
                        translationX = viewerPan.value.x
                        translationY = viewerPan.value.y
                    },
                contentScale = ContentScale.Fit,
            )
            IconButton(
                onClick = onClose,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            ) {
                // The auto-mirrored arrow points the right way in RTL layouts.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close photo", tint = Color.White)
            }
        }
    }
}
