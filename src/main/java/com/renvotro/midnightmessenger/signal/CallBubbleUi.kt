/*
 * Draws a draggable floating bubble over the screen while a call is minimised, and lets the user
 * reopen, mute or end the call from it. CallBubbleHost gathers the call, minimised flag and
 * watch-together state. It returns early when no bubble should show. Otherwise it measures the
 * screen and the bubble and works out a safe area from the system insets and reserved bands. It
 * positions one Animatable offset through CallBubble.place, snap and settle, and settle saves the
 * resting edge and height in CallBubbleState. The content is either a video tile rendered by
 * BubbleVideo or an avatar pill. Both carry BubbleButtons, which act through SignalCalls, and
 * rememberCallWho supplies the name, photo and avatar key.
 */
package com.renvotro.midnightmessenger.signal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import com.renvotro.midnightmessenger.R
import com.renvotro.midnightmessenger.calling.CallBubble
import com.renvotro.midnightmessenger.calling.CallBubbleState
import com.renvotro.midnightmessenger.calling.CallStageText
import com.renvotro.midnightmessenger.calling.WatchVideoState
import com.renvotro.midnightmessenger.calling.rememberCallSeconds
import com.renvotro.midnightmessenger.contacts.ContactBook
import com.renvotro.midnightmessenger.ui.AppHaptic
import com.renvotro.midnightmessenger.ui.AppType
import com.renvotro.midnightmessenger.ui.CherAmi
import com.renvotro.midnightmessenger.ui.ContactBookCache
import com.renvotro.midnightmessenger.ui.PersonAvatar
import com.renvotro.midnightmessenger.ui.rememberAppHaptic
import com.renvotro.midnightmessenger.ui.rememberReducedMotion
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import livekit.org.webrtc.RendererCommon

/** Gap from any screen edge. */
private val EDGE_MARGIN = 12.dp
/** Space kept clear below the top inset. */
private val TOP_RESERVE = 72.dp
/** Space kept clear above the bottom inset. */
private val BOTTOM_RESERVE = 168.dp

/** Maps a call phase onto the bubble's phase. */
fun CallPhase.bubblePhase(): CallBubble.Phase = when (this) {
    // The when has no else branch, so it must cover every CallPhase. Adding a phase will not
    // compile until it is mapped here.
    CallPhase.RINGING_IN -> CallBubble.Phase.RINGING_IN
    CallPhase.CALLING_OUT -> CallBubble.Phase.CALLING_OUT
    CallPhase.CONNECTING -> CallBubble.Phase.CONNECTING
    CallPhase.IN_CALL -> CallBubble.Phase.IN_CALL
    CallPhase.ENDED -> CallBubble.Phase.ENDED
}

/** Who the bubble is showing. */
@Composable
internal fun rememberCallWho(state: CallState): CallWho {
    // The lookup is cached until peerAccountId changes. An empty id skips the lookup and gives
    // null.
    val contact = remember(state.peerAccountId) {
        state.peerAccountId.takeIf { it.isNotEmpty() }?.let { SignalMessaging.contact(it) }
    }
    // The snapshot is read on every recomposition and used as a remember key, so a new book
    // instance re-runs the search below.
    val book = ContactBookCache.snapshot
    val bookContact = remember(state.peerAccountId, book) {
        state.peerAccountId.takeIf { it.isNotEmpty() }?.let {
            // Searches the cached book's contacts, or an empty list when there is no book, by
            // account id, with the account's username passed as well.
            ContactBook.findByAccount(book?.contacts.orEmpty(), it, contact?.username)
        }
    }

    // This lookup is not remembered, so it runs on every recomposition of a group call.
    val group = state.groupId?.let { SignalMessaging.group(it) }
    val groupFallback = stringResource(R.string.call_group_call)
    val unknownFallback = stringResource(R.string.call_contact)

    // Precedence is: group name or the generic group label, then the address-book name, then
    // display name, username and finally the generic contact label. For example, a peer with no
    // book entry, a null display name and username "x" shows as "x".
    val name = when {
        state.groupId != null -> group?.name ?: groupFallback
        bookContact != null -> bookContact.name
        else -> contact?.displayName ?: contact?.username ?: unknownFallback
    }
    // Group calls never get a photo. One-to-one calls prefer the address-book photo over the
    // account avatar.
    val photo = if (state.groupId == null) bookContact?.photoJpeg ?: contact?.avatarJpeg else null

    // The key is the group id for group calls and the peer id otherwise; PersonAvatar receives it
    // below.
    return CallWho(
        name,
        photo,
        state.groupId ?: state.peerAccountId,
    )
}

/**
 * The draggable floating bubble. Renders nothing unless [CallBubble.view] asks
 * for it.
 */
@Composable
fun CallBubbleHost() {
    // A null state means there is no call, and the return on the next line then renders nothing.
    val call by SignalCalls.state.collectAsState()
    val minimised by CallBubbleState.minimised.collectAsState()
    val current = call ?: return

    // The bubble only ever shows a minimised call.
    if (CallBubble.view(current.phase.bubblePhase(), minimised) != CallBubble.View.BUBBLE) return

    // The watch session and its media are collected so the bubble can hide behind the watch
    // player.
    val watching by WatchTogether.session.collectAsState()
    val media by WatchVideoState.media.collectAsState()
    // Read so the bubble recomposes when the watch session changes.
    WatchTogether.version.collectAsState().value

    // While the watch player is open for this user, the bubble stays away.
    val session = watching
    // All four conditions must hold to hide: media exists, a session exists, this user is
    // watching, and the session has not ended. If any one fails, the bubble shows.
    if (media != null && session != null && session.iAmWatching && !session.ended) return

    val context = LocalContext.current
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val reducedMotion = rememberReducedMotion()
    val haptic = rememberAppHaptic()
    val scope = rememberCoroutineScope()

    val who = rememberCallWho(current)

    // Zero sizes mean "not measured yet". placed keeps the bubble invisible (alpha 0) until the
    // first placement, so it never flashes at the top-left corner. dragging blocks re-placement
    // while a finger is down.
    var screen by remember { mutableStateOf(IntSize.Zero) }
    var bubble by remember { mutableStateOf(IntSize.Zero) }
    var placed by remember { mutableStateOf(false) }
    var dragging by remember { mutableStateOf(false) }

    // Holds the bubble's top-left corner in pixels. It is an Animatable so the drag can snapTo
    // each frame and settle can animate a spring to rest.
    val scan = remember { Animatable(Offset.Zero, Offset.VectorConverter) }

    val margin = with(density) { EDGE_MARGIN.toPx() }

    /** Where the bubble may sit: inside the safe insets, clear of the reserved bands. */
    val area = run {
        // The area is the screen inset on each side. Left clears the cutout. Top adds TOP_RESERVE
        // under the status bar. Bottom subtracts the larger of the navigation bar and the
        // keyboard, plus BOTTOM_RESERVE. For example, at density 2 with height 2000px, nav bar
        // 96px and no keyboard, bottom = 2000 - 96 - 336 = 1568. Before the screen is measured,
        // right and bottom are negative, which the placement effect guards against.
        val left =
            max(WindowInsets.displayCutout.getLeft(density, layoutDirection), 0).toFloat()
        val top =
            WindowInsets.statusBars.getTop(density).toFloat() + with(density) { TOP_RESERVE.toPx() }
        val right =
            screen.width - WindowInsets.displayCutout.getRight(density, layoutDirection).toFloat()
        val bottom = screen.height -
            max(WindowInsets.navigationBars.getBottom(density), WindowInsets.ime.getBottom(density))
                .toFloat() - with(density) { BOTTOM_RESERVE.toPx() }
        CallBubble.Area(left, top, right, bottom)
    }

    // pointerInput(Unit) builds its gesture handler once. These wrappers let that handler read the
    // current area, bubble size and motion setting instead of the values from the first
    // composition.
    val latestArea by rememberUpdatedState(area)
    val latestBubble by rememberUpdatedState(bubble)
    val latestReduced by rememberUpdatedState(reducedMotion)

    /** Snap the (animated) position to a spot and persist the resting place. */
    fun settle(spot: CallBubble.Spot) {
        // The spot is saved before the animation starts, so later re-placements use the new edge
        // and height even if the animation is cut short.
        CallBubbleState.edge = spot.edge
        CallBubbleState.y = spot.y
        scope.launch {
            val target = Offset(spot.x, spot.y)
            // With reduced motion the bubble jumps straight to the spot. Otherwise a spring with
            // damping ratio below 1 lets it settle with a slight overshoot.
            if (latestReduced) {
                scan.snapTo(target)
            } else {
                scan.animateTo(
                    target,
                    spring(dampingRatio = 0.8f, stiffness = 400f),
                )
            }
        }
    }

    // (Re)place on the saved edge/height whenever the area or the bubble's
    // measured size changes.
    LaunchedEffect(area, bubble) {
        // Waits until both the screen and the bubble are measured. It also skips while dragging,
        // so an inset change, such as the keyboard opening, does not yank the bubble from under
        // the finger.
        if (screen == IntSize.Zero || bubble == IntSize.Zero || dragging) return@LaunchedEffect
        val spot = CallBubble.place(
            CallBubbleState.edge,
            CallBubbleState.y,
            bubble.width.toFloat(),
            bubble.height.toFloat(),
            area,
            margin,
        )
        // Re-placement jumps rather than animates. Setting placed afterwards reveals the bubble
        // only once it sits at a valid spot.
        scan.snapTo(Offset(spot.x, spot.y))
        placed = true
    }

    // The timer runs only when the call is connected and not reconnecting. Passing null stops it,
    // and seconds then reads null.
    val seconds = rememberCallSeconds(
        if (current.phase == CallPhase.IN_CALL && !current.reconnecting) {
            current.startedAt
        } else {
            null
        },
    )

    // CallBubble.status picks the case. For TIMER, a null seconds value falls back to the plain
    // "connected" label instead of a time.
    val status = when (CallBubble.status(current.phase.bubblePhase(), current.reconnecting)) {
        CallBubble.Status.CONNECTING -> stringResource(R.string.call_chip_connecting)
        CallBubble.Status.CALLING -> stringResource(
            if (current.ringingThere) R.string.call_status_ringing else R.string.call_status_calling,
        )
        CallBubble.Status.TIMER -> seconds?.let(CallStageText::duration)
            ?: stringResource(R.string.call_status_connected)
        CallBubble.Status.RECONNECTING -> stringResource(R.string.call_status_reconnecting)
        CallBubble.Status.NONE -> ""
    }

    // The Surface's semantics use this combined name-and-status sentence as the description of the
    // whole bubble.
    val who_ = context.getString(R.string.call_bubble_description, who.name, status)
    val openCall = stringResource(R.string.call_bubble_open)
    // The label names the action a press would take, so it reads "unmute" while the call is muted.
    val muteToggle = stringResource(
        if (current.muted) R.string.call_unmute_mic else R.string.call_mute_mic,
    )
    val hangUpDescription = stringResource(R.string.call_end_description)
    val bubbleTogglePosition = stringResource(R.string.call_bubble_move)
    val colors = CherAmi.colors

    /** Moves the bubble to the opposite edge; the screen reader's stand-in for dragging. */
    val toggledPosition: () -> Unit = {
        settle(
            CallBubble.place(
                if (CallBubbleState.edge == CallBubble.Edge.LEFT) CallBubble.Edge.RIGHT else CallBubble.Edge.LEFT,
                scan.value.y,
                bubble.width.toFloat(),
                bubble.height.toFloat(),
                area,
                margin,
            ),
        )
    }

    // Tapping gives haptic feedback and asks CallBubbleState to expand back to the full call
    // screen.
    val open: () -> Unit = {
        haptic(AppHaptic.SELECT)
        CallBubbleState.expand()
    }

    // A video tile instead of the avatar pill when the call allows it.
    val tile = current.remoteVideo
    // The layout depends on whether this is a group call and whether remote video exists. The
    // later branch also checks tile for null so it can use it as non-null.
    val layout = CallBubble.tile(current.groupId != null, tile != null)

    // This full-screen box exists to measure the screen; the bubble's offset is relative to it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged { screen = it },
    ) {
        // The drag owns the whole blob and never the tap: detectDragGestures fires
        // only past touch slop, so a still finger still opens the call.
        Surface(
            modifier = Modifier
                .offset { IntOffset(scan.value.x.roundToInt(), scan.value.y.roundToInt()) }
                .alpha(if (placed) 1f else 0f)
                .onSizeChanged { bubble = it }
                .pointerInput(Unit) {
                    // Drag end and drag cancel both snap the current position to a resting spot
                    // inside the latest area. Only a completed drag gives haptic feedback.
                    detectDragGestures(
                        onDragStart = { dragging = true },
                        onDragEnd = {
                            dragging = false
                            settle(
                                CallBubble.snap(
                                    scan.value.x,
                                    scan.value.y,
                                    latestBubble.width.toFloat(),
                                    latestBubble.height.toFloat(),
                                    latestArea,
                                    margin,
                                ),
                            )
                            haptic(AppHaptic.SELECT)
                        },
                        onDragCancel = {
                            dragging = false
                            settle(
                                CallBubble.snap(
                                    scan.value.x,
                                    scan.value.y,
                                    latestBubble.width.toFloat(),
                                    latestBubble.height.toFloat(),
                                    latestArea,
                                    margin,
                                ),
                            )
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            scope.launch {
                                // Each drag delta is applied instantly. Calling snapTo on the
                                // Animatable also stops any settle animation still running, so the
                                // finger takes over at once.
                                scan.snapTo(Offset(scan.value.x + amount.x, scan.value.y + amount.y))
                            }
                        },
                    )
                }
                .clickable(
                    onClickLabel = openCall,
                    role = Role.Button,
                    onClick = open,
                )
                // The drag is a gesture, and a gesture has no accessibility
                // tree of its own — custom actions put the same answers behind
                // the screen reader's action menu.
                .semantics {
                    // The customActions expose mute, hang-up and move-to-other-edge in the screen
                    // reader's action menu, and each returns true to report it was handled.
                    contentDescription = who_
                    customActions = listOf(
                        CustomAccessibilityAction(muteToggle) {
                            // This is the same mute toggle as the visible mute button.
                            SignalCalls.toggleMute()
                            true
                        },
                        CustomAccessibilityAction(hangUpDescription) {
                            // Hang-up needs the context, taken from the composition.
                            SignalCalls.hangUp(context)
                            true
                        },
                        CustomAccessibilityAction(bubbleTogglePosition) {
                            // Swaps to the opposite edge at the bubble's current animated height.
                            // CallBubble.place fits that spot into the area, and settle saves and
                            // animates it.
                            toggledPosition()
                            true
                        },
                    )
                },
            shape = if (layout == CallBubble.Tile.VIDEO) RoundedCornerShape(20.dp) else RoundedCornerShape(50),
            color = colors.raised,
            contentColor = colors.text,
            tonalElevation = 0.dp,
            shadowElevation = 8.dp,
            border = BorderStroke(1.dp, colors.hairline),
        ) {
            // Video layout: a 96×128dp tile with the status overlaid, and the buttons beneath it.
            if (layout == CallBubble.Tile.VIDEO && tile != null) {
                Column(
                    modifier = Modifier.padding(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(
                        modifier = Modifier
                            .size(width = 96.dp, height = 128.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(colors.background),
                    ) {
                        // BubbleVideo renders nothing when there is no room, leaving only the
                        // background and status.
                        BubbleVideo(tile, Modifier.fillMaxSize())
                        // The status strip sits at the bottom of the tile over a translucent band,
                        // in monospace.
                        Text(
                            text = status,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .background(colors.raised.copy(alpha = 0.78f))
                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                // The Surface already announces the label; a second
                                // node would duplicate it.
                                .clearAndSetSemantics {},
                            color = colors.text,
                            fontSize = AppType.labelMedium,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                        )
                    }
                    // The buttons sit side by side under the tile, 4dp apart.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        BubbleButtons(current, muteToggle, hangUpDescription)
                    }
                }
            } else {
                // Pill layout: avatar, name and status, then the buttons, at least 64dp tall.
                Row(
                    modifier = Modifier
                        .heightIn(min = 64.dp)
                        .padding(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Purely pictorial: the Surface already announces the whole
                    // bubble, and a second label floating over it is noise.
                    Box(modifier = Modifier.clearAndSetSemantics {}) {
                        // The 40 passed to PersonAvatar sets the avatar size.
                        PersonAvatar(who.name, who.key, who.photo, 40)
                    }
                    // Name + status, stacked.
                    Column(modifier = Modifier.widthIn(max = 140.dp).clearAndSetSemantics {}) {
                        // The name is cut to one line with an ellipsis inside the 140dp column.
                        Text(
                            who.name,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = AppType.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Monospace is used only while the timer counts, so the changing digits
                        // keep the same width.
                        Text(
                            status,
                            color = colors.muted,
                            fontSize = AppType.labelMedium,
                            fontFamily = if (seconds != null) FontFamily.Monospace else null,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The pill reuses the same two buttons as the video tile.
                    BubbleButtons(current, muteToggle, hangUpDescription)
                }
            }
        }
    }
}

/** Mute and hang-up buttons. */
@Composable
private fun BubbleButtons(call: CallState, muteLabel: String, endLabel: String) {
    // The context is needed because SignalCalls.hangUp takes one.
    val context = LocalContext.current
    val haptic = rememberAppHaptic()
    val colors = CherAmi.colors

    // The mute button's colours swap while muted (text-coloured fill with raised-coloured icon) to
    // show the mic is off.
    FilledIconButton(
        onClick = {
            haptic(AppHaptic.SELECT)
            SignalCalls.toggleMute()
        },
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = muteLabel },
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = if (call.muted) colors.text else colors.background,
            contentColor = if (call.muted) colors.raised else colors.text,
        ),
    ) {
        // The icon has no description because the button's semantics already carry the label.
        Icon(
            if (call.muted) Icons.Default.MicOff else Icons.Default.Mic,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
        )
    }
    // The hang-up button always uses the error colour, whatever the mute state.
    FilledIconButton(
        onClick = {
            haptic(AppHaptic.SELECT)
            SignalCalls.hangUp(context)
        },
        modifier = Modifier
            .size(48.dp)
            .semantics { contentDescription = endLabel },
        shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = colors.error,
            contentColor = colors.onPrimary,
        ),
    ) {
        // This icon is also unlabelled and relies on the button's label.
        Icon(Icons.Default.CallEnd, contentDescription = null, modifier = Modifier.size(24.dp))
    }
}

/** Renders the far end's video track into a TextureView. */
@Composable
private fun BubbleVideo(track: VideoTrack, modifier: Modifier) {
    // Without a room there is nothing to initialise a renderer with, so no video view is created.
    val room = SignalCalls.room() ?: return
    // Rebuild if the track instance changes while the view survives.
    val renderers = remember(track) { arrayOfNulls<TextureViewRenderer>(1) }

    // An AndroidView runs its factory only once. The key makes a new track recreate the view, so
    // the factory attaches a renderer to that track.
    key(track) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextureViewRenderer(ctx).also { renderer ->
                room.initVideoRenderer(renderer)
                // Aspect-fill crops the video to cover the whole tile without letterboxing.
                renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // The renderer is attached to the track before being stored, and the dispose below
                // detaches it.
                track.addRenderer(renderer)
                renderers[0] = renderer
            }
        },
    )
    }

    // When the track changes or the bubble leaves composition, this detaches the renderer and
    // releases it. Each step is wrapped in runCatching so a failure there does not throw out of
    // disposal, and the slot is cleared afterwards.
    DisposableEffect(track) {
        onDispose {
            val renderer = renderers[0] ?: return@onDispose
            runCatching { track.removeRenderer(renderer) }
            runCatching { renderer.release() }
            renderers[0] = null
        }
    }
}
